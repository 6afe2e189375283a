#!/bin/sh
iptables() {
  eval `/usr/bin/mex /sbin/iptables $@`
}
#@@@BEGIN_PORTLIST@@@
p_ssh="22" #TCP
p_dns="53" #TCP-UDP
p_http="80" #TCP
p_https="443" #TCP
p_syslog="514" #UDP
#@@@END_PORTLIST@@@
#@@@BEGIN_HOST_ALIASES@@@
h_pc1="192.0.2.10"
h_lan="192.0.2.0/24"
#@@@END_HOST_ALIASES@@@
#@@@BEGIN_NET_GROUPS@@@
g_clients="{$h_pc1 , $h_lan}"
#@@@END_NET_GROUPS@@@
#@@@BEGIN_PORT_GROUPS@@@
s_web="{$p_http , $p_https}" #TCP
#@@@END_PORT_GROUPS@@@

iptables -t filter -F
iptables -t filter -X
iptables -t nat -F
iptables -t mangle -F
iptables -t filter -P INPUT DROP
iptables -t filter -P OUTPUT ACCEPT
iptables -t filter -P FORWARD DROP
iptables -t filter -N flood-protect
iptables -t filter -A flood-protect -m limit --limit 10/second --limit-burst 20 -j RETURN
iptables -t filter -A flood-protect -j LOG --log-level notice --log-prefix 'flood-protect '
iptables -t filter -A flood-protect -j DROP

iptables -t filter -A INPUT -i lo -j ACCEPT
iptables -t filter -A INPUT -i lan -m state --state ESTABLISHED,RELATED -j ACCEPT
iptables -t filter -A INPUT -i lan -p TCP --dport $p_ssh -j ACCEPT   # admin ssh
iptables -t filter -A INPUT -j LOG --log-level notice --log-prefix 'DROP '
iptables -t filter -A INPUT -j DROP

iptables -t filter -A FORWARD -p tcp --syn -j flood-protect # TCP syn flood protection
iptables -t filter -A FORWARD -p tcp --tcp-flags SYN,ACK,FIN,RST RST -j flood-protect # port scan protection
iptables -t filter -A FORWARD -p icmp --icmp-type echo-request -j flood-protect # ICMP ping flood protection
iptables -t filter -A FORWARD -i lan -o wan -m state --state ESTABLISHED,RELATED -j ACCEPT
iptables -t filter -A FORWARD -i lan -o wan -p TCP -s $g_clients --dport $s_web -j ACCEPT
#iptables -t filter -A FORWARD -i lan -o wan -p UDP --dport $p_dns -j ACCEPT
iptables -t filter -A FORWARD -j LOG --log-level notice --log-prefix 'DROP '
iptables -t filter -A FORWARD -j DROP

iptables -t filter -A OUTPUT -o wan -j ACCEPT

iptables -t nat -A PREROUTING -i wan -p TCP -d 203.0.113.2 --dport 80 -j DNAT --to-destination 192.0.2.10:80   # web server
iptables -t nat -A POSTROUTING -o wan -j MASQUERADE
iptables -t nat -A PREROUTING -i lan -p TCP --dport 21 -j REDIRECT --to-ports 2121   # generated
exit 0
