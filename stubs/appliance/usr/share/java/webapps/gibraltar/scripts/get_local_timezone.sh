#!/bin/sh
# Stand-in for the appliance's get_local_timezone.sh: prints the zone file /etc/localtime points
# to, e.g. /usr/share/zoneinfo/Europe/Vienna.
readlink /etc/localtime
