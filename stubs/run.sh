#!/bin/sh
# Runs a command (the web admin or the tests) in a private mount namespace in which the stand-in
# stubs/appliance/sbin/ip is bound over this machine's /sbin/ip, so that only the stand-in
# appliance's interfaces show and nothing outside the namespace changes. Beside it runs the
# stand-in update server (stubs/updates/), to which the JVM hosts file (stubs/updates/hosts and this
# machine's own name, in the file GIBRALTAR_HOSTS) points the update server's names.
# The native stand-in finds its account file through GIBRALTARPAM_ACCOUNTS (target/accounts, a copy
# the build makes).
cd "$(dirname "$0")/.." || exit 1
export GIBRALTARPAM_ACCOUNTS="$PWD/target/accounts"
export GIBRALTAR_HOSTS="$(mktemp)"
{ cat stubs/updates/hosts; echo "127.0.0.1 $(hostname)"; } > "$GIBRALTAR_HOSTS"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native -Djdk.net.hosts.file=$GIBRALTAR_HOSTS"
exec unshare -m sh -c '
  mount --bind stubs/appliance/sbin/ip "$(readlink -f /sbin/ip)" || exit 1
  java stubs/updates/UpdateServer.java & server=$!
  trap "kill $server" EXIT INT TERM
  "$@"' sh "$@"
