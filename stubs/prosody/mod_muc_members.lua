-- Stand-in for the chat server's own room behaviour that the app counts on and no XMPP server ships: a prosody
-- module for the MUC component. A room's members (owners, admins, members) find the room in their roster, added
-- when they get the affiliation and removed when they lose it; and each message of the room reaches the members
-- who are not in it at that moment as a copy wrapped in a pubsub event on the node urn:xmpp:mucsub:nodes:messages
-- (stored for them while they are offline), so that a room made or used by others reaches them. An admin request
-- with several items (several people made owners at once) has each item applied, and is answered once.
local st = require "util.stanza";
local jid = require "util.jid";
local rostermanager = require "core.rostermanager";
local new_id = require "util.id".medium;

local members = { owner = true, admin = true, member = true };

local function set_in_roster(user, room, present)
	local username, host = jid.split(user);
	if not username or not prosody.hosts[host] or not prosody.hosts[host].users then return end
	local roster = rostermanager.load_roster(username, host);
	if not roster or (not present and not roster[room.jid]) then return end
	roster[room.jid] = present and { subscription = "none", name = room:get_name(), groups = {} } or nil;
	if rostermanager.save_roster(username, host, roster, room.jid) then
		rostermanager.roster_push(username, host, room.jid);
	end
end

module:hook("muc-set-affiliation", function(event)
	local now, before = members[event.affiliation], members[event.previous_affiliation];
	if now ~= before then
		set_in_roster(event.jid, event.room, now);
	end
end);

module:hook("muc-broadcast-message", function(event)
	local room, stanza = event.room, event.stanza;
	if not stanza:get_child("body") then return end
	local inside = {};
	for _, occupant in room:each_occupant() do
		inside[occupant.bare_jid] = true;
	end
	for member, affiliation in room:each_affiliation() do
		if members[affiliation] and not inside[member] then
			local copy = st.clone(stanza);
			copy.attr.to, copy.attr.xmlns = member, "jabber:client";
			module:send(st.message({ from = room.jid, to = member, type = "normal", id = new_id() })
				:tag("event", { xmlns = "http://jabber.org/protocol/pubsub#event" })
				:tag("items", { node = "urn:xmpp:mucsub:nodes:messages" })
				:tag("item", { id = stanza.attr.id or new_id() })
				:add_child(copy));
		end
	end
end);

local admin_set = "iq-set/bare/http://jabber.org/protocol/muc#admin:query";

module:hook(admin_set, function(event)
	local origin, stanza = event.origin, event.stanza;
	local items = {};
	for item in stanza.tags[1]:childtags("item") do items[#items + 1] = item; end
	if #items < 2 then return end -- the room itself applies a single item
	local failed;
	local each = setmetatable({ send = function(reply)
		if reply.attr.type == "error" then failed = failed or reply; end
	end }, { __index = origin });
	for _, item in ipairs(items) do
		local one = st.iq({ type = "set", id = stanza.attr.id, from = stanza.attr.from, to = stanza.attr.to })
			:tag("query", { xmlns = stanza.tags[1].attr.xmlns }):add_child(st.clone(item)):up();
		module:fire_event(admin_set, { origin = each, stanza = one });
	end
	origin.send(failed or st.reply(stanza));
	return true;
end, 10);
