#!/bin/sh
# Runs a command (the web admin or the tests) in a private mount namespace in which the appliance's
# commands and files that sit at paths this machine has too are stand-ins, so that nothing outside
# the namespace changes: stubs/appliance/sbin/ip over /sbin/ip (only the stand-in appliance's
# interfaces show), stubs/appliance/bin/hostname over /bin/hostname, a copy of stubs/etc/hostname
# over /etc/hostname (which the system module writes), and a copy of this machine's /etc/hosts with
# stubs/updates/hosts appended over /etc/hosts, which points the update server's names at the
# stand-in update server (stubs/updates/) that runs beside it; every other name resolves as usual.
# The native stand-in finds its account file through GIBRALTARPAM_ACCOUNTS (target/accounts, a copy
# the build makes).
cd "$(dirname "$0")/.." || exit 1
export GIBRALTARPAM_ACCOUNTS="$PWD/target/accounts"
hosts_file="$(mktemp)"
cat /etc/hosts stubs/updates/hosts > "$hosts_file"
hostname_file="$(mktemp)"
cp stubs/etc/hostname "$hostname_file"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native"
exec unshare -m sh -c '
  mount --bind stubs/appliance/sbin/ip "$(readlink -f /sbin/ip)" || exit 1
  mount --bind stubs/appliance/bin/hostname "$(readlink -f /bin/hostname)" || exit 1
  mount --bind "$0" /etc/hostname || exit 1
  mount --bind "$1" /etc/hosts || exit 1
  shift
  java stubs/updates/UpdateServer.java & server=$!
  trap "kill $server" EXIT INT TERM
  "$@"' "$hostname_file" "$hosts_file" "$@"
