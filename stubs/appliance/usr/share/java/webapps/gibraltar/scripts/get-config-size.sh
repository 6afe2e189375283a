#!/bin/sh
# Stand-in for the appliance's get-config-size.sh: prints, as a bare number of KB, the size of the
# configuration a save writes (the appliance's own settings and patches under /etc/gibraltar).
size=$(du -sk /etc/gibraltar 2>/dev/null | cut -f1)
echo "${size:-0}"
