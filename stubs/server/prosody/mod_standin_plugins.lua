-- Stand-in for the app's XMPP server plugins; not the real server. It answers the two custom IQs
-- the app sends (jabber:iq:security, jabber:iq:heartbeat) and, when an account binds a resource
-- while it is already signed in, closes the older session with a bare <conflict/> stream error,
-- which Smack 3.2.1 reports as "stream:error (conflict)".
local st = require "util.stanza";
local hashes = require "util.hashes";
local hex = require "util.hex";

local salt = module:get_option_string("standin_key_salt", "happypet-standin");

-- key = hex of the account's node, secret = md5 hex of salt..node; standin.Signatures in the HTTP
-- stand-in derives the same pair from auth_key to check auth_signature.
module:hook("iq-get/self/jabber:iq:security:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local node = origin.username;
	origin.send(st.reply(stanza)
		:tag("query", { xmlns = "jabber:iq:security" })
			:text_tag("key", hex.to(node))
			:text_tag("secret", hashes.md5(salt .. node, true)));
	return true;
end);

module:hook("iq-get/self/jabber:iq:heartbeat:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(st.reply(stanza)
		:tag("query", { xmlns = "jabber:iq:heartbeat" })
			:text_tag("status", "0"));
	return true;
end);

module:hook("pre-resource-bind", function(event)
	local session = event.session;
	local user = prosody.hosts[session.host].sessions[session.username];
	if user and user.sessions then
		for _, old in pairs(user.sessions) do
			if old ~= session then
				old:close({ condition = "conflict" });
			end
		end
	end
end, 10);
