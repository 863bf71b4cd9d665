package com.bradania.bench.desktop.services

object AppUpdatePolicy {
    /** 업데이트 확인을 다시 시도할 간격 — 6시간. */
    const val CHECK_INTERVAL_MILLIS: Long = 6L * 60 * 60 * 1000

    /** 등급 판정의 근거. versionName(X.Y.Z)와 buildNumber 모두를 비교한 결과다. */
    data class Decision(
        val kind: Kind,
        /** 비교 대상 시맨틱 버전 — 알림 키용. */
        val version: String? = null,
        /** 비교 대상 빌드 번호 — 알림 키용(versionName 범프 없는 배포도 새 건으로 식별). 근거가 없으면 null. */
        val build: Int? = null,
        /** 서비스가 내려준 업데이트 URL. */
        val url: String? = null,
    ) {
        /** 같은 버전이라도 새 빌드는 새 건으로 구분되는 알림 키. */
        val noticeKey: String get() = "${version.orEmpty()}+${build ?: ""}"

        companion object {
            val NONE = Decision(Kind.NONE)
        }
    }

    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    /**
     * 설치 버전이 서비스 권고값과 어디에 놓이는지 판정한다.
     * 필수 기준선(시맨틱/빌드) 아래면 필수(REQUIRED),
     * 최신 권장선(시맨틱/빌드) 아래면 권장(RECOMMENDED)으로 판정한다.
     * 설치 버전이 시맨틱 형식이 아니면 판정하지 않는다.
     */
    fun decide(version: String, build: Int?, info: AppUpdateInfo): Decision {
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE
        // An installed version that isn't semantic yields NONE, whatever the build.
        val minimumVersion = listOfNotNull(info.latestVersion, info.minimumVersion)
            .maxWithOrNull(AppUpdateInfo::compareVersions)
        // Without an installed build number, build thresholds are never compared and the key's
        // build part stays empty.
        val minimumBuild = if (build == null) null
        else listOfNotNull(info.latestBuild, info.minimumBuild).maxOrNull()
        return when {
            // REQUIRED is tested first, so falling short on either version or build outranks
            // RECOMMENDED.
            below(version, info.minimumVersion) || belowBuild(build, info.minimumBuild) ->
                Decision(Kind.REQUIRED, minimumVersion, minimumBuild, info.url)
            below(version, info.latestVersion) || belowBuild(build, info.latestBuild) ->
                Decision(Kind.RECOMMENDED, minimumVersion, minimumBuild, info.url)
            else -> Decision.NONE
        }
    }

    /** 마지막 확인 이후 간격이 지났는지 — null이면 처음 확인이다. 시계가 뒤로 간 경우도 바로 재확인한다. */
    fun isStale(lastCheckedAtMillis: Long?, nowMillis: Long): Boolean =
        lastCheckedAtMillis == null ||
            nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS ||
            nowMillis < lastCheckedAtMillis

    private fun below(version: String, other: String?): Boolean =
        other != null && AppUpdateInfo.compareVersions(version, other) < 0

    private fun belowBuild(build: Int?, other: Int?): Boolean =
        build != null && other != null && build < other
}
