#!/usr/bin/env bash
# Makes the self-signed localhost certificate for the account-server stand-in, with the JDK's keytool:
#   make-cert.sh DIR [PASSWORD]
# DIR/localhost.p12   keystore with the key (give it to the server: --keystore)
# DIR/truststore.p12  the certificate alone (give it to the program: -Djavax.net.ssl.trustStore)
# DIR/localhost.cer   the certificate in PEM form
# PASSWORD (default changeit) protects both stores. A certificate made before in DIR is replaced.
set -euo pipefail
dir=${1:?usage: make-cert.sh DIR [PASSWORD]}
pass=${2:-changeit}
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"
rm -f "$dir/localhost.p12" "$dir/truststore.p12" "$dir/localhost.cer"
"$keytool" -genkeypair -alias localhost -keyalg EC -groupname secp256r1 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 365 \
  -storetype PKCS12 -keystore "$dir/localhost.p12" -storepass "$pass"
"$keytool" -exportcert -rfc -alias localhost -keystore "$dir/localhost.p12" -storepass "$pass" \
  -file "$dir/localhost.cer"
"$keytool" -importcert -noprompt -alias localhost -file "$dir/localhost.cer" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
echo "made $dir/localhost.p12 (server keystore) and $dir/truststore.p12 (client truststore)"
