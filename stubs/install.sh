#!/bin/sh
# Installs the stand-in appliance's files at fixed paths outside /etc (stubs/appliance/, laid out as
# from /) on this machine. Run as root. A file that exists is never replaced; stubs/appliance/sbin/ip
# is not installed but bound over /sbin/ip by stubs/run.sh.
cd "$(dirname "$0")/appliance" || exit 1
find . -type f ! -path ./sbin/ip | while read -r f; do
  target="/${f#./}"
  [ -e "$target" ] || { mkdir -p "$(dirname "$target")" && cp -p "$f" "$target"; }
done
