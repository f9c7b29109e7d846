-- Stand-in for the chat server's own part of withdrawing a message (jw:xmpp:withdraw), which no XMPP server ships:
-- a prosody module for the app's VirtualHost. The sender's client asks with
--   <iq type="set"><withdraw xmlns="jw:xmpp:withdraw" from="me@D/res" to="peer or room" type="chat|groupchat"><item id="stanza id"/></withdraw></iq>;
-- the module tells the peer (or the room, through the sender's seat in it) with a status 150 notice naming the
-- withdrawn stanza, and answers the sender with each item's code (200 done).
local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";

local xmlns_withdraw = "jw:xmpp:withdraw";

local function withdraw(event)
	local origin, stanza = event.origin, event.stanza;
	local request = stanza.tags[1];
	local to, kind = request.attr.to, request.attr.type or "chat";
	local sender = origin.full_jid;
	if origin.type ~= "c2s" or not to or not jid.prep(to) or (kind ~= "chat" and kind ~= "groupchat")
			or jid.bare(request.attr.from or sender) ~= jid.bare(sender) then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local reply = st.reply(stanza):tag("withdraw", { xmlns = xmlns_withdraw, from = request.attr.from or sender, to = to, type = kind });
	local done = 0;
	for item in request:childtags("item") do
		local id = item.attr.id;
		if id then
			local notice = st.message({ from = sender, to = jid.bare(to), type = kind, id = id .. "-withdrawn" })
				:text_tag("body", "A message was withdrawn")
				:tag("json", { xmlns = "urn:xmpp:json:0", jwtype = "status" })
					:text(json.encode({ code = 150, msgid = id })):up();
			module:send(notice, origin);
			done = done + 1;
		end
		reply:tag("item", { id = id, code = id and "200" or "400" }):up();
	end
	if done == 0 then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
	else
		origin.send(reply);
	end
	return true;
end

-- asked of the account itself (an iq without "to", as the app sends it) or of the server
module:hook("iq-set/self/" .. xmlns_withdraw .. ":withdraw", withdraw);
module:hook("iq-set/host/" .. xmlns_withdraw .. ":withdraw", withdraw);
