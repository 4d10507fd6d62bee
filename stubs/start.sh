#!/usr/bin/env bash
# Starts the stand-ins (stubs/StubServer.java, STAND-INS for the outside servers) in the background on
# 127.0.0.1:443 and records the pid in stubs/.work/pid; makes the certificate (a SAN for each name in
# stubs/hosts), the trust store the app's JVM uses and the stand-in game client jar where missing.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p .work
if [ -f .work/pid ] && kill -0 "$(cat .work/pid)" 2>/dev/null; then
    echo "stand-ins already running (pid $(cat .work/pid))"; exit 0
fi
if [ ! -f .work/truststore.p12 ]; then
    rm -f .work/keystore.p12
    san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' hosts)
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=launcher stand-in" \
        -ext "SAN=$san" -keystore .work/keystore.p12 -storetype PKCS12 -storepass standin -keypass standin
    keytool -exportcert -alias standin -keystore .work/keystore.p12 -storepass standin -file .work/standin.crt
    keytool -importcert -noprompt -alias standin -file .work/standin.crt \
        -keystore .work/truststore.p12 -storetype PKCS12 -storepass standin
fi
if [ ! -f .work/client.jar ]; then
    javac -d .work/game game/net/minecraft/client/main/Main.java
    jar cf .work/client.jar -C .work/game .
fi
nohup java StubServer.java .work > .work/server.log 2>&1 &
echo $! > .work/pid
for _ in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
        echo "stand-ins running (pid $(cat .work/pid))"; exit 0
    fi
    kill -0 "$(cat .work/pid)" 2>/dev/null || break
    sleep 0.5
done
echo "stand-ins did not start:" >&2; cat .work/server.log >&2; exit 1
