#!/bin/sh
# Makes the certificate of the cloud stand-in (stubs/cloud) and the JVM settings that reach it:
#   $1 the server's key store (PKCS12, password changeit), with the cloud host names in its subjectAltName
#   $2 a trust store holding that certificate (the tests' javax.net.ssl.trustStore)
#   $3 a hosts file (jdk.net.hosts.file) that maps the cloud host names to $4 (default 127.0.0.1: any
#      loopback address, so that builds in other folders can run their stand-ins at the same time)
# The cloud roots in the code stay as they are: only the JVM's name lookup and trust change.
set -e
mkdir -p "$(dirname "$1")"
names="localhost cloud.example staging.cloud.example test1.cloud.example test2.cloud.example"
: > "$3"
for n in $names; do echo "${4:-127.0.0.1} $n" >> "$3"; done
[ -s "$1" ] && [ -s "$2" ] && exit 0
rm -f "$1" "$2" "$1.cer"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud.example \
    -ext "SAN=$san" -keystore "$1" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$1" -storepass changeit -file "$1.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$1.cer" -keystore "$2" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
