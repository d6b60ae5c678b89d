#!/bin/bash
# Starts the chat server stand-in: prosody on 127.0.0.1:5222 for im.chatserver.example, with the config
# beside this script. Makes a self-signed certificate for that name at each start, and a trust store
# holding it for the JVM that runs the app (-Djavax.net.ssl.trustStore=$RUN/truststore.jks). Run as
# root, it runs prosody as Debian's prosody user. Does nothing when it already runs.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/appbuild-xmpp
HOST=im.chatserver.example

if [ -f $RUN/prosody.pid ] && kill -0 $(cat $RUN/prosody.pid) 2>/dev/null; then
	echo "prosody already runs (pid $(cat $RUN/prosody.pid))"
	exit 0
fi
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	echo "port 5222 is taken by another server (a system prosody? stop it first)" >&2
	exit 1
fi

# a new server each start: no accounts or rooms yet, a new certificate
rm -rf $RUN/data $RUN/certs $RUN/truststore.jks $RUN/prosody.log $RUN/prosody.out
mkdir -p $RUN/data $RUN/certs
cp "$HERE/prosody.cfg.lua" $RUN/
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$HOST" \
	-addext "subjectAltName=DNS:$HOST,DNS:conference.$HOST" \
	-keyout $RUN/certs/$HOST.key -out $RUN/certs/$HOST.crt 2>/dev/null
chmod 600 $RUN/certs/$HOST.key
keytool -importcert -noprompt -alias $HOST -file $RUN/certs/$HOST.crt -keystore $RUN/truststore.jks \
	-storetype JKS -storepass appbuild >/dev/null 2>&1
AS=""
if [ "$(id -u)" = 0 ]; then
	chown -R prosody: $RUN
	AS="runuser -u prosody --"
fi

APPBUILD_XMPP_RUN=$RUN $AS prosody --config $RUN/prosody.cfg.lua -D </dev/null >$RUN/prosody.out 2>&1
for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody runs on 127.0.0.1:5222 for $HOST (pid $(cat $RUN/prosody.pid 2>/dev/null)); trust store $RUN/truststore.jks"
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not start:" >&2
cat $RUN/prosody.out $RUN/prosody.log >&2 2>/dev/null
exit 1
