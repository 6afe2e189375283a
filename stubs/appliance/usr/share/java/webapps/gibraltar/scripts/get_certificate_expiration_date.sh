#!/bin/sh
# Stand-in for the appliance's get_certificate_expiration_date.sh: prints when the certificate file
# expires, as "Not After : Sep 19 13:08:16 2027 GMT".
openssl x509 -in "$1" -noout -enddate | sed 's/^notAfter=/Not After : /'
