#!/usr/bin/env bash
# Starts the update server stand-in (UpdateServer.java) in the background, at the address that the
# hosts file gives updates.example, unless this checkout's is already running there. Makes once, in
# out/ (which git ignores), its self-signed certificate for updates.example and the trust store that
# the app's JVM is given. UPDATE_SERVER_RATE sets its rate in bytes a second (0: unthrottled).
set -euo pipefail
cd "$(dirname "$0")"
address=$(cut -d' ' -f1 hosts)
mkdir -p out/www
listening() { (exec 3<>"/dev/tcp/$address/443") 2>/dev/null; }
ours() { pgrep -f "UpdateServer.java $PWD/out/www " > /dev/null; }
if [ ! -f out/truststore.p12 ]; then
    rm -f out/server.p12
    keytool -genkeypair -keystore out/server.p12 -storetype PKCS12 -storepass changeit -alias server \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example -ext SAN=dns:updates.example 2>/dev/null
    keytool -exportcert -keystore out/server.p12 -storepass changeit -alias server -file out/server.cer 2>/dev/null
    keytool -importcert -noprompt -keystore out/truststore.p12 -storetype PKCS12 -storepass changeit \
        -alias updates.example -file out/server.cer 2>/dev/null
    # A server still running holds the certificate made before.
    pkill -f "UpdateServer.java $PWD/out/www " || true
fi
if ! ours; then
    # Another checkout's stand-in holds the address with a certificate of its own.
    pkill -f 'java UpdateServer.java' || true
    for _ in $(seq 50); do listening || break; sleep 0.2; done
    setsid nohup java UpdateServer.java "$PWD/out/www" out/server.p12 changeit "$address" "${UPDATE_SERVER_RATE:-8192}" \
        > out/server.log 2>&1 < /dev/null &
    for _ in $(seq 100); do listening && exit 0; sleep 0.2; done
    echo "update server stand-in did not start: see $PWD/out/server.log" >&2
    exit 1
fi
