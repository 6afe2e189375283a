#!/bin/sh
# Stand-in for the appliance's get-last-clamav-update-time.sh: prints when the ClamAV virus
# database was last updated, as "Tue Mar 05 10:15:00 2024"; no database is installed here.
db=/var/lib/clamav/daily.cvd
if [ -e "$db" ]; then LC_ALL=C date -r "$db" '+%a %b %d %H:%M:%S %Y'; else echo "no virus database"; fi
