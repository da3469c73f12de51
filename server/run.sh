#!/usr/bin/env bash
# Runs the local IRC servers on loopback for the app, then the tests or the start, then stops them.
#   bash server/run.sh              build and run the tests
#   bash server/run.sh start NICK [PASSWORD]   log in as NICK under Robolectric and print each screen
#                                              (on InspIRCd and NickServ when a password is given)
# ngircd (127.0.0.1) serves the channel and private-message jobs; InspIRCd linked to atheme
# (127.0.0.2) serves the NickServ ones. Both use a self-signed certificate made here.
set -u
cd "$(dirname "$0")/.."
dir=$PWD/target/server
rm -rf "$dir/atheme"
mkdir -p "$dir/atheme"
chmod 755 "$dir"
pids=()
stop() { for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done; wait 2>/dev/null; }
trap stop EXIT

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=irc.chatnetwork.example \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
chmod 644 "$dir/key.pem"
rm -f "$dir/trust.jks"
keytool -importcert -noprompt -alias irc -file "$dir/cert.pem" -keystore "$dir/trust.jks" \
    -storepass changeit >/dev/null 2>&1

cat > "$dir/ngircd.conf" <<CONF
[Global]
Name = irc.chatnetwork.example
Info = Local test server
Listen = 127.0.0.1
Ports = 6667
[Limits]
MaxNickLength = 30
[Options]
DNS = no
Ident = no
PAM = no
OperCanUseMode = yes
DefaultUserModes = i
[SSL]
CertFile = $dir/cert.pem
KeyFile = $dir/key.pem
Ports = 6697
[Operator]
Name = op
Password = oppass
[Channel]
Name = #Nepal
Modes = +P
CONF
ngircd -n -f "$dir/ngircd.conf" > "$dir/ngircd.log" 2>&1 &
pids+=($!)

cat > "$dir/inspircd.conf" <<CONF
<server name="irc.chatnetwork.example" description="Local services test server" network="Local">
<admin name="Admin" nick="admin" email="admin@localhost">
<bind address="127.0.0.2" port="6697" type="clients" sslprofile="local">
<bind address="127.0.0.2" port="6667" type="clients">
<bind address="127.0.0.2" port="7000" type="servers">
<module name="ssl_gnutls">
<sslprofile name="local" provider="gnutls" certfile="$dir/cert.pem" keyfile="$dir/key.pem"
    dhfile="" requestclientcert="no">
<dns server="127.0.0.1" timeout="1">
<connect name="main" allow="*" maxlocal="100" maxglobal="100" localmax="100" globalmax="100"
    resolvehostnames="no" timeout="60" pingfreq="120" sendq="262144" recvq="8192" threshold="100" commandrate="100000" fakelag="no">
<limits maxnick="30">
<pid file="$dir/inspircd.pid">
<log method="file" type="* -USERINPUT -USEROUTPUT" level="default" target="$dir/inspircd.log">
<module name="alias">
<alias text="NS" replace="PRIVMSG NickServ :\$2-" requires="NickServ" uline="yes">
<alias text="NICKSERV" replace="PRIVMSG NickServ :\$2-" requires="NickServ" uline="yes">
<module name="spanningtree"><module name="services_account"><module name="hidechans">
<module name="servprotect"><module name="svshold"><module name="chghost"><module name="chgident">
<module name="chgname"><module name="deaf"><module name="customprefix">
<link name="services.chatnetwork.example" ipaddr="127.0.0.2" port="7000" allowmask="127.0.0.0/8"
    sendpass="linkpass" recvpass="linkpass">
<uline server="services.chatnetwork.example" silent="yes">
CONF
(ulimit -c 0; exec inspircd --config="$dir/inspircd.conf" --nofork --runasroot) > "$dir/inspircd.out" 2>&1 &
pids+=($!)

cat > "$dir/atheme.conf" <<CONF
loadmodule "modules/protocol/inspircd";
loadmodule "modules/backend/opensex";
loadmodule "modules/crypto/pbkdf2v2";
loadmodule "modules/nickserv/main";
loadmodule "modules/nickserv/register";
loadmodule "modules/nickserv/identify";
serverinfo {
    name = "services.chatnetwork.example"; desc = "Local services"; numeric = "00A";
    recontime = 2; netname = "Local"; hidehostsuffix = "users.local"; adminname = "admin";
    adminemail = "admin@localhost"; registeremail = "noreply@localhost"; mta = "/bin/true";
    loglevel = { error; info; network; }; maxlogins = 5; maxusers = 5; mdlimit = 30;
    emaillimit = 10; emailtime = 300; auth = none; casemapping = rfc1459;
};
uplink "irc.chatnetwork.example" { host = "127.0.0.2"; password = "linkpass"; port = 7000; };
nickserv { nick = "NickServ"; user = "NickServ"; host = "services.local"; real = "Nickname Services"; };
CONF

ready() { for i in $(seq 300); do (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null && return 0; sleep 0.2; done
          echo "server on $1:$2 did not start"; cat "$dir"/*.log; return 1; }
ready 127.0.0.1 6697 || exit 1
ready 127.0.0.2 7000 || exit 1
atheme-services -n -c "$dir/atheme.conf" -l "$dir/atheme.log" -p "$dir/atheme.pid" -D "$dir/atheme" \
    > "$dir/atheme.out" 2>&1 &
pids+=($!)
for i in $(seq 100); do grep -q "finished synching" "$dir/atheme.log" 2>/dev/null && break; sleep 0.2; done

if [ "${1:-}" = start ]; then
    mvn -B -q test-compile surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
        -Dnick="${2:?nick}" -Dpass="${3:-}" ${3:+-Dhosts=hosts.services}
else
    mvn -B test
fi
