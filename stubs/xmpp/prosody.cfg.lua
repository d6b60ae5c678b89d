-- Stand-in for the app's chat server: prosody's config. The app's MsgChatManager reaches it as
-- im.chatserver.example:5222 (STARTTLS required, in-band registration, group chat rooms on
-- conference.im.chatserver.example). start.sh copies it to the run folder and starts it there, with
-- APPBUILD_XMPP_RUN set to that folder, which holds the certificate made at start (certs/), the accounts
-- and rooms (data/), the pid and the log.
local run = ENV_APPBUILD_XMPP_RUN

pidfile = run.."/prosody.pid"
data_path = run.."/data"
log = { info = run.."/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "posix" }
modules_disabled = { "s2s" }

authentication = "internal_hashed"
allow_registration = true
c2s_require_encryption = true

VirtualHost "im.chatserver.example"
	ssl = {
		certificate = run.."/certs/im.chatserver.example.crt";
		key = run.."/certs/im.chatserver.example.key";
	}

Component "conference.im.chatserver.example" "muc"
	-- a room is open to others as soon as its first member made it
	muc_room_locking = false
