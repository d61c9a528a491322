#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-resources): makes, once, the certificate of the
# replacement forms server (stubs/java/formsserver):
#   target/formsserver/server.p12      its key and certificate (CN and SAN IP 127.0.0.1)
#   target/formsserver/truststore.p12  the JDK's CA certificates plus that certificate, given to the
#                                      test JVM (surefire argLine) and the start command as
#                                      -Djavax.net.ssl.trustStore, password "formsserver".
set -euo pipefail
dir=target/formsserver
pass=formsserver
[ -s "$dir/truststore.p12" ] && [ -s "$dir/server.p12" ] && exit 0
keytool=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v "$keytool")")")")
quiet() { local out; out=$("$@" 2>&1) || { echo "$out" >&2; return 1; }; }
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
quiet "$keytool" -genkeypair -alias formsserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=127.0.0.1, O=Replacement forms server" -ext "SAN=ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass"
quiet "$keytool" -exportcert -rfc -alias formsserver -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt"
if [ -f "$java_home/lib/security/cacerts" ]; then
  quiet "$keytool" -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
    -destkeystore "$dir/truststore.p12" -deststoretype PKCS12 -deststorepass "$pass"
fi
quiet "$keytool" -importcert -noprompt -alias formsserver -file "$dir/server.crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
