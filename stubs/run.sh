#!/bin/sh
# Runs a command (the web admin or the tests) in a private mount namespace in which the stand-in
# stubs/appliance/sbin/ip is bound over this machine's /sbin/ip, so that only the stand-in
# appliance's interfaces show and nothing outside the namespace changes. The native stand-in finds
# its account file through GIBRALTARPAM_ACCOUNTS (target/accounts, a copy the build makes).
cd "$(dirname "$0")/.." || exit 1
export GIBRALTARPAM_ACCOUNTS="$PWD/target/accounts"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native"
exec unshare -m sh -c 'mount --bind stubs/appliance/sbin/ip "$(readlink -f /sbin/ip)" && exec "$@"' sh "$@"
