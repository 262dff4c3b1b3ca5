#!/usr/bin/env bash
# Stand-in for the servers' real TLS certificates: makes the stand-in server's key pair and a trust store
# holding its certificate, with the JDK's keytool.
#   make-cert.sh <out-dir> [storepass]
# writes <out-dir>/server.p12 (key pair, alias standin; -Dstandin.keystore) and <out-dir>/truststore.p12
# (certificate only; -Djavax.net.ssl.trustStore). Made anew on every run. SAN = every name in stubs/hosts.
set -euo pipefail
out="${1:?usage: make-cert.sh <out-dir> [storepass]}"
pass="${2:-changeit}"
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then keytool="$JAVA_HOME/bin/keytool"; else keytool=keytool; fi
hosts="$(dirname "$0")/hosts"
san="$(sed 's/#.*//' "$hosts" | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd, -),ip:127.0.0.1"

mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/standin.pem"
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.backend.example, O=stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass"
"$keytool" -exportcert -rfc -alias standin -keystore "$out/server.p12" -storepass "$pass" -file "$out/standin.pem"
"$keytool" -importcert -noprompt -alias standin -file "$out/standin.pem" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass"
echo "make-cert.sh: $out/server.p12, $out/truststore.p12 (SAN $san)"
