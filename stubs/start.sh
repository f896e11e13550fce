#!/bin/bash
# Starts the stand-ins for the app's servers (not the real ones): prosody as the XMPP server with
# our module (stubs/server/prosody), and the Java HTTP plugins and feeders (stubs/server). Run from
# the repository root:
#   bash stubs/start.sh [--host H] [--http-port N] [--xmpp-port N] [--feeders A,B] [--pairing C] [--bind U=A,B]
#   bash stubs/start.sh --stop
# Everything goes to target/standins/, or to $STANDINS_DIR (configs, logs, pid files, uploaded files).
set -e
cd "$(dirname "$0")/.."
DIR="${STANDINS_DIR:-$PWD/target/standins}"

stop_pid() {
    if [ -f "$1" ]; then
        pid=$(cat "$1")
        kill "$pid" 2>/dev/null || true
        for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        rm -f "$1"
    fi
}

if [ "$1" = "--stop" ]; then
    stop_pid "$DIR/standins.pid"
    stop_pid "$DIR/prosody.pid"
    exit 0
fi

HOST=localhost
HTTP_PORT=9090
XMPP_PORT=5222
ARGS=("$@")
while [ $# -gt 0 ]; do
    case "$1" in
        --host) HOST="$2" ;;
        --http-port) HTTP_PORT="$2" ;;
        --xmpp-port) XMPP_PORT="$2" ;;
    esac
    shift
done

if ! command -v prosody >/dev/null; then
    apt-get update -qq && apt-get install -y -qq prosody >/dev/null
fi

mkdir -p "$DIR/prosody-data" "$DIR/certs"
sed -e "s|@DATA_DIR@|$DIR|g" -e "s|@MODULE_DIR@|$PWD/stubs/server/prosody|g" \
    -e "s|@XMPP_PORT@|$XMPP_PORT|g" -e "s|@HOST@|$HOST|g" \
    stubs/server/prosody/prosody.cfg.lua.in > "$DIR/prosody.cfg.lua"
prosody --config "$DIR/prosody.cfg.lua" -F > "$DIR/prosody.out" 2>&1 &
echo $! > "$DIR/prosody.pid"
for i in $(seq 1 50); do
    (echo > "/dev/tcp/127.0.0.1/$XMPP_PORT") 2>/dev/null && break
    kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null || { cat "$DIR/prosody.out"; echo "prosody did not start" >&2; exit 1; }
    sleep 0.2
done

if [ ! -f stubs/server/target/standins.jar ] || [ -n "$(find stubs/server/src -newer stubs/server/target/standins.jar)" ]; then
    mvn -o -q -f stubs/server/pom.xml package || mvn -q -f stubs/server/pom.xml package
fi
cp stubs/server/target/standins.jar "$DIR/standins.jar"
java -cp "$DIR/standins.jar:stubs/server/target/lib/*" standin.Main --data-dir "$DIR" "${ARGS[@]}" \
    > "$DIR/standins.log" 2>&1 &
echo $! > "$DIR/standins.pid"
for i in $(seq 1 300); do
    grep -q "^standins ready" "$DIR/standins.log" && exit 0
    kill -0 "$(cat "$DIR/standins.pid")" 2>/dev/null || break
    sleep 0.2
done
tail -20 "$DIR/standins.log" >&2
echo "standins did not start" >&2
bash "$0" --stop
exit 1
