#!/bin/sh
# Stand-in for the appliance's get_certificate_subject.sh: prints the subject of the certificate
# file as the appliance's OpenSSL did, e.g.
# "Subject: C=AT, ST=Upper Austria, L=Steyr, O=Example, OU=IT, CN=host.example/emailAddress=a@b.c".
openssl x509 -in "$1" -noout -subject -nameopt compat | sed 's|^subject=/|Subject: |; s#/\(ST\|L\|O\|OU\|CN\)=#, \1=#g'
