package com.bradania.bench.desktop.account

/** What went wrong while signing in. */
enum class SignInProblem { INVALID_EMAIL, CODE_INVALID, RATE_LIMITED, MAIL_UNAVAILABLE, OFFLINE }
