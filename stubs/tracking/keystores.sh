#!/usr/bin/env bash
# Build step (pom.xml, execution "tracking-server-keystores"): the device-tracking server
# replacement's self-signed key for *.vendor.example (server.p12, the JVM's javax.net.ssl.keyStore)
# and a trust store holding its certificate (trust.p12, javax.net.ssl.trustStore), in DIR. The
# certificate also names shop.example, the app configuration's host, for a test's remote config.
# usage: keystores.sh DIR PASSWORD
set -euo pipefail
dir=$1
password=$2
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] \
  && keytool -list -v -keystore "$dir/trust.p12" -storepass "$password" | grep "DNSName: shop.example" >/dev/null && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.pem"
keytool -genkeypair -alias tracking -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=vendor.example" -ext "SAN=dns:vendor.example,dns:*.vendor.example,dns:*.cdn4.vendor.example,dns:shop.example" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$password" -keypass "$password"
keytool -exportcert -alias tracking -keystore "$dir/server.p12" -storepass "$password" -rfc -file "$dir/server.pem"
keytool -importcert -noprompt -alias tracking -file "$dir/server.pem" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass "$password"
