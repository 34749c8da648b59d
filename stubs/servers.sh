#!/usr/bin/env bash
# Starts/stops the two stand-in servers (see stubs/server/*.java):
#   backend  https://api.cardserver.example       -> 127.0.0.1:443  (stub.Backend)
#   weather  https://api.weather-service.example  -> 127.0.0.2:443  (stub.Weather)
# Usage: stubs/servers.sh start <dir> [watch] | stop <dir>      (dir: a build folder, e.g. target/stubs)
# With `watch` the servers stop by themselves once the calling process (e.g. the Maven run) exits.
# `start` makes (once) a key pair for both names and a truststore with its certificate, a hosts
# file mapping both names, compiles the servers and waits until both servers listen.
# The app's JVM then gets: -Djdk.net.hosts.file=<dir>/hosts
#   -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# STUBS_CLASSPATH names the jars the servers use (zxing core, set by pom.xml).
# Nothing made here is secret or committed: it all lives in <dir>.
set -euo pipefail
cmd=${1:-}; dir=${2:-}; watch=${3:-}
[ -n "$cmd" ] && [ -n "$dir" ] || { echo "usage: $0 start|stop <dir>" >&2; exit 2; }
src=$(cd "$(dirname "$0")/server" && pwd)
mkdir -p "$dir"; dir=$(cd "$dir" && pwd)
pass=changeit

# Ends the processes with these ids: TERM, then KILL after 5 s.
end() {
  for pid in "$@"; do
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -0 "$pid" 2>/dev/null && kill -9 "$pid" || true
    fi
  done
}

stop() {
  for name in backend weather; do
    f="$dir/$name.pid"
    [ -f "$f" ] || continue
    end "$(cat "$f")"
    rm -f "$f"
  done
}

start() {
  stop
  if [ ! -f "$dir/server.p12" ] || [ ! -f "$dir/truststore.p12" ]; then
    rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
      -dname "CN=api.cardserver.example, OU=stand-in, O=ieum stubs" \
      -ext "SAN=dns:api.cardserver.example,dns:api.weather-service.example" \
      -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
    keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stubs -file "$dir/server.crt" \
      -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
  fi
  printf '127.0.0.1 localhost\n127.0.0.1 api.cardserver.example\n127.0.0.2 api.weather-service.example\n' > "$dir/hosts"
  rm -rf "$dir/classes"; mkdir -p "$dir/classes"
  javac -encoding UTF-8 -cp "${STUBS_CLASSPATH:-}" -d "$dir/classes" "$src"/*.java
  nohup java -Dfile.encoding=UTF-8 -cp "$dir/classes:${STUBS_CLASSPATH:-}" stub.Backend "$dir/server.p12" "$pass" 127.0.0.1 443 \
    > "$dir/backend.log" 2>&1 < /dev/null & echo $! > "$dir/backend.pid"
  nohup java -Dfile.encoding=UTF-8 -cp "$dir/classes" stub.Weather "$dir/server.p12" "$pass" 127.0.0.2 443 \
    > "$dir/weather.log" 2>&1 < /dev/null & echo $! > "$dir/weather.pid"
  # Up once each server's own process says it listens: an open port may be another (older) server's.
  for _ in $(seq 300); do
    for name in backend weather; do
      kill -0 "$(cat "$dir/$name.pid")" 2>/dev/null || { echo "$name stub exited:" >&2; cat "$dir/$name.log" >&2; stop; exit 1; }
    done
    if grep -q '^listening on' "$dir/backend.log" && grep -q '^listening on' "$dir/weather.log"; then
      if [ "$watch" = watch ]; then
        # Stops the servers by their process ids, so it needs nothing of the checkout (it may be gone by then).
        pids="$(cat "$dir/backend.pid") $(cat "$dir/weather.pid")"
        nohup bash -c "$(declare -f end); while kill -0 $PPID 2>/dev/null; do sleep 1; done; end $pids" > /dev/null 2>&1 < /dev/null &
      fi
      echo "stubs up (logs in $dir)"; return 0
    fi
    sleep 0.1
  done
  echo "stubs did not listen in 30 s" >&2; stop; exit 1
}

case "$cmd" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop <dir>" >&2; exit 2 ;;
esac
