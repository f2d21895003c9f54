#!/usr/bin/env bash
# Stub host: starts ("start", the default) or stops ("stop") the real RocketMQ 4.9.7 name server
# (port 9876) and broker (port 10911) from Maven Central on this machine. Their PIDs, logs and the
# store live in /tmp/lanlera-rocketmq, which each start clears.
set -eu
cd "$(dirname "$0")"
export ROCKETMQ_HOME=$PWD
RUN=/tmp/lanlera-rocketmq

stop() {
  for pid in $(cat "$RUN"/*.pid 2>/dev/null); do
    kill "$pid" 2>/dev/null || continue
    while kill -0 "$pid" 2>/dev/null; do sleep 1; done
  done
  rm -f "$RUN"/*.pid
}

# run NAME MAIN_CLASS ARGS...: starts one server, records its PID and waits for its boot line.
run() {
  local name=$1
  shift
  java -Xmx1g -cp "$(cat "$RUN/classpath")" "$@" >"$RUN/$name.log" 2>&1 &
  echo $! >"$RUN/$name.pid"
  for _ in $(seq 60); do
    grep -q "boot success" "$RUN/$name.log" && return
    kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null || break
    sleep 1
  done
  cat "$RUN/$name.log" >&2
  echo "rocketmq $name did not start" >&2
  exit 1
}

stop
[ "${1:-start}" = stop ] && exit
rm -rf "$RUN"
mkdir -p "$RUN"
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$RUN/classpath"
run namesrv org.apache.rocketmq.namesrv.NamesrvStartup
run broker org.apache.rocketmq.broker.BrokerStartup -c conf/broker.conf
echo "rocketmq name server 127.0.0.1:9876 and broker 127.0.0.1:10911 started"
