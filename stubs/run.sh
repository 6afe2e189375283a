#!/bin/sh
# Runs a command (the web admin or the tests) in a private mount namespace in which the appliance's
# commands and files that sit at paths this machine has too are stand-ins, so that nothing outside
# the namespace changes: stubs/appliance/sbin/ip over /sbin/ip (only the stand-in appliance's
# interfaces show), stubs/appliance/bin/hostname over /bin/hostname, and a copy of
# stubs/etc/hostname over /etc/hostname (which the system module writes). Beside it runs the
# stand-in update server (stubs/updates/), to which the JVM hosts file (stubs/updates/hosts and this
# machine's own name, in the file GIBRALTAR_HOSTS) points the update server's names.
# The native stand-in finds its account file through GIBRALTARPAM_ACCOUNTS (target/accounts, a copy
# the build makes).
cd "$(dirname "$0")/.." || exit 1
export GIBRALTARPAM_ACCOUNTS="$PWD/target/accounts"
export GIBRALTAR_HOSTS="$(mktemp)"
{ cat stubs/updates/hosts; echo "127.0.0.1 $(hostname)"; } > "$GIBRALTAR_HOSTS"
hostname_file="$(mktemp)"
cp stubs/etc/hostname "$hostname_file"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native -Djdk.net.hosts.file=$GIBRALTAR_HOSTS"
exec unshare -m sh -c '
  mount --bind stubs/appliance/sbin/ip "$(readlink -f /sbin/ip)" || exit 1
  mount --bind stubs/appliance/bin/hostname "$(readlink -f /bin/hostname)" || exit 1
  mount --bind "$0" /etc/hostname || exit 1
  java stubs/updates/UpdateServer.java & server=$!
  trap "kill $server" EXIT INT TERM
  "$@"' "$hostname_file" "$@"
