// A stand-in for the product's API server: the accounts, devices, folder tree, stored bytes, shares, backups and
// invoices it keeps in memory, and one method per API method the app's flow requests call. Payload and answer
// field names are those of the app's payload and response classes (com.norraria.lib.web.webmodel).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class ApiMethods {

	static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final long FREE_SYNC_SPACE = 5L * 1024 * 1024 * 1024;
	static final long UPLOAD_SIZE_LIMIT = 1024L * 1024 * 1024;
	static final long DAILY_UPLOAD_BYTES = 2L * 1024 * 1024 * 1024;
	static final long DAILY_UPLOAD_FILES = 5000;
	/** As the app's bonus screen states: 100 MB per referral (reason 1, the e-mail invite), 50 MB per post or feature. */
	static final long REFERRAL_BONUS_BYTES = 100L * 1024 * 1024;
	static final long BONUS_BYTES = 50L * 1024 * 1024;
	static final long LINK_LIFETIME = 24L * 60 * 60 * 1000;
	static final String PARTNER_ID = "1";
	static final String APP_VERSION = "1-0-0-0";
	static final Set<String> PUBLIC_METHODS = new HashSet<String>(Arrays.asList("auth/request", "auth/login",
			"account/create", "account/resetpassword", "partner/configuration/details"));

	static class User {
		int id;
		String email, password, name, phoneNumber, phoneNumberAlt;
		Res syncRoot;
		long syncSpace = FREE_SYNC_SPACE, bonus;
		Set<Integer> bonusReasons = new HashSet<Integer>();
		List<Invoice> invoices = new ArrayList<Invoice>();
		Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	}

	static class Device {
		String id, name, udid, type, os, pushId, lastIp;
		User user;
		Res root;
		Date created = new Date(), lastBackup;
		List<String> recentChanges = new ArrayList<String>();
		List<String> ignoredFiles = new ArrayList<String>();
		Map<String, String> ignoredFolders = new LinkedHashMap<String, String>();
	}

	static class Res {
		String id, name, datakey;
		boolean folder, deleted;
		Res parent;
		User owner;
		long size;
		Date modified = new Date();
	}

	static class Share {
		String key;
		User owner;
		Res resource;
		boolean aclPublic, aclPrivate, aclPasswordProtected;
		String password;
		Map<String, String> members = new LinkedHashMap<String, String>();
	}

	static class Backup {
		String id, state = "started";
		Device device;
		Date started = new Date(), updated = new Date();
		int addedFiles, addedFolders, percent;
	}

	static class Invoice {
		Date date;
		String description, amount, invid;
	}

	static class UploadSession {
		User user;
		String datakey;
		byte[] bytes;
	}

	static class Link {
		Res resource;
		long expiry;
	}

	static class Session {
		User user;
		Device device;
	}

	private final String base;
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1000;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, Res> resources = new LinkedHashMap<String, Res>();
	private final Map<String, Share> shares = new LinkedHashMap<String, Share>();
	private final Map<String, Backup> backups = new LinkedHashMap<String, Backup>();
	private final Map<String, UploadSession> uploads = new HashMap<String, UploadSession>();
	private final Map<String, Link> links = new HashMap<String, Link>();

	ApiMethods(String base) {
		this.base = base;
	}

	/* Calls from the tests and from the link handlers */

	synchronized void recordInvoice(String email, Date date, String description, String amount, String invid) {
		Invoice invoice = new Invoice();
		invoice.date = date;
		invoice.description = description;
		invoice.amount = amount;
		invoice.invid = invid;
		userByEmail(email).invoices.add(invoice);
	}

	synchronized void setSyncSpace(String email, long bytes) {
		userByEmail(email).syncSpace = bytes;
	}

	synchronized String pushId(String deviceId) {
		return devices.get(deviceId).pushId;
	}

	synchronized void removeDevice(String deviceId) {
		devices.remove(deviceId);
	}

	synchronized boolean receiveUpload(String uploadKey, byte[] bytes) {
		UploadSession session = uploads.get(uploadKey);
		if (session == null)
			return false;
		session.bytes = bytes;
		return true;
	}

	synchronized byte[] linkedBytes(String token) {
		Link link = links.get(token);
		if (link == null || link.expiry < System.currentTimeMillis() || link.resource.deleted)
			return null;
		return link.resource.owner.blobs.get(link.resource.datakey);
	}

	/** A public share's file bytes, or a folder's child names one per line. */
	synchronized Object publicShare(String key, String password) {
		Share share = shares.get(key);
		if (share == null || !share.aclPublic || share.resource.deleted)
			throw new ApiError(404, "No such share");
		if (share.aclPasswordProtected && !share.password.equals(password))
			throw new ApiError(403, "Wrong password");
		if (!share.resource.folder)
			return share.resource.owner.blobs.get(share.resource.datakey);
		StringBuilder names = new StringBuilder();
		for (Res child : children(share.resource))
			names.append(child.name).append(child.folder ? "/" : "").append('\n');
		return names;
	}

	/* Dispatch */

	synchronized JsonElement call(String method, String credentials, String payloadRaw, String ip) {
		JsonObject p = JsonParser.parseString(payloadRaw).getAsJsonObject();
		if (PUBLIC_METHODS.contains(method))
			return callPublic(method, p);
		Session s = authenticate(credentials, payloadRaw);
		s.device.lastIp = ip;
		switch (method) {
		case "application/version": return applicationVersion();
		case "account/details": return accountDetails(s);
		case "account/setdetails": return accountSetDetails(s, p);
		case "account/usage": return usage(s.user, null);
		case "account/addbonus": return accountAddBonus(s, p);
		case "account/licence": return accountLicence(s);
		case "account/billinghistory": return accountBillingHistory(s, p);
		case "account/devices": return accountDevices(s);
		case "device/roots": return deviceRoots(s, ownDevice(s, p));
		case "device/info": return deviceInfo(ownDevice(s, p));
		case "device/usage": return usage(s.user, ownDevice(s, p));
		case "device/licence": ownDevice(s, p); return deviceLicence(s);
		case "device/ignore": return deviceIgnore(ownDevice(s, p));
		case "device/update": return deviceUpdate(s, p);
		case "device/poll": return new JsonObject();
		case "device/backups": return deviceBackups(ownDevice(s, p));
		case "backup/initiate": return backupInitiate(ownDevice(s, p));
		case "backup/state": return backupState(s, p);
		case "folder/resources": return folderResources(s, p);
		case "folder/create": return folderCreate(s, p);
		case "file/remove": return remove(s, p, "files");
		case "folder/remove": return remove(s, p, "folders");
		case "resource/move": return resourceMove(s, p);
		case "file/details": return fileDetails(s, p);
		case "file/datacheck": return fileDataCheck(s, p);
		case "file/startupload": return fileStartUpload(s, p);
		case "upload/gcomplete": return uploadComplete(s, p);
		case "file/store": return fileStore(s, p);
		case "file/download":
		case "file/thumbnail": return links(s, p);
		case "share/index": return shareIndex(s, false);
		case "share/in/index": return shareIndex(s, true);
		case "share/create": return shareCreateOrUpdate(s, p, true);
		case "share/update": return shareCreateOrUpdate(s, p, false);
		case "share/delete": return shareDelete(s, p);
		case "share/member/index": return shareMemberIndex(s);
		case "share/member/delete": return shareMemberDelete(s, p);
		default: throw new ApiError(404, "Unknown API method " + method);
		}
	}

	private JsonElement callPublic(String method, JsonObject p) {
		switch (method) {
		case "account/create": return accountCreate(p);
		case "auth/login": return authLogin(p);
		case "auth/request": return authRequest(p);
		case "account/resetpassword": return accountResetPassword(p);
		default: return partnerConfiguration(p);
		}
	}

	/**
	 * The check AuthenticatedFlowRequest signs for: hash = md5(secret "-" (user id + time) ":" md5(payload as sent)),
	 * the user id and time added as Java ints. The secret is the access token.
	 */
	private Session authenticate(String credentials, String payloadRaw) {
		JsonElement parsed = credentials == null ? null : JsonParser.parseString(credentials);
		JsonObject auth = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		if (!auth.has("token") || !auth.has("hash") || !auth.has("time"))
			throw new ApiError(426, "Unauthorized Token");
		String token = auth.get("token").getAsString();
		Session s = sessions.get(token);
		if (s == null)
			throw new ApiError(426, "Unauthorized Token");
		int sum = s.user.id + auth.get("time").getAsInt();
		if (!md5(token + "-" + sum + ":" + md5(payloadRaw)).equals(auth.get("hash").getAsString()))
			throw new ApiError(426, "Unauthorized Token");
		return s;
	}

	/* Accounts */

	private JsonElement accountCreate(JsonObject p) {
		String email = p.get("email").getAsString();
		if (users.containsKey(email.toLowerCase(Locale.US)))
			throw new ApiError(409, "An account with this email already exists");
		User u = new User();
		u.id = nextId++;
		u.email = email;
		u.password = p.get("password").getAsString();
		u.name = p.get("name").getAsString();
		u.syncRoot = newRes(u, null, "Sync", true);
		users.put(email.toLowerCase(Locale.US), u);
		JsonObject o = new JsonObject();
		o.addProperty("account_id", String.valueOf(u.id));
		return o;
	}

	private User login(JsonObject p) {
		User u = users.get(p.get("email").getAsString().toLowerCase(Locale.US));
		if (u == null || !u.password.equals(p.get("password").getAsString()))
			throw new ApiError(401, "Wrong email or password");
		return u;
	}

	private JsonElement authLogin(JsonObject p) {
		login(p);
		JsonObject o = new JsonObject();
		o.addProperty("partner_id", PARTNER_ID);
		return o;
	}

	private JsonElement authRequest(JsonObject p) {
		User u = login(p);
		// A device is known by its computer_identify; a device that sends none is known by its name.
		String udid = p.has("computer_identify") ? p.get("computer_identify").getAsString() : null;
		String name = p.get("device_name").getAsString();
		Device d = null;
		for (Device each : devices.values())
			if (each.user == u && (udid != null ? udid.equals(each.udid) : each.udid == null && each.name.equals(name)))
				d = each;
		if (d == null) {
			d = new Device();
			d.id = String.valueOf(nextId++);
			d.user = u;
			d.udid = udid;
			d.name = name;
			d.root = newRes(u, null, name, true);
			devices.put(d.id, d);
		}
		d.type = p.get("device_type").getAsString();
		d.os = p.get("os").getAsString();
		Session s = new Session();
		s.user = u;
		s.device = d;
		String token = randomKey();
		sessions.put(token, s);
		JsonObject o = new JsonObject();
		o.addProperty("token", token);
		o.addProperty("user_id", String.valueOf(u.id));
		o.addProperty("device_id", d.id);
		return o;
	}

	private JsonElement accountResetPassword(JsonObject p) {
		if (!users.containsKey(p.get("email").getAsString().toLowerCase(Locale.US)))
			throw new ApiError(404, "No account uses this email address");
		JsonObject o = new JsonObject();
		o.addProperty("result", "success");
		return o;
	}

	private JsonElement partnerConfiguration(JsonObject p) {
		if (!p.get("partner_id").getAsString().equals(PARTNER_ID))
			throw new ApiError(404, "No such partner");
		JsonObject o = new JsonObject();
		o.addProperty("brand_name", "Norraria");
		o.addProperty("partner_type", "direct");
		o.addProperty("domain", "127.0.0.1");
		o.addProperty("support_email", "support@norraria.invalid");
		return o;
	}

	private JsonElement applicationVersion() {
		JsonObject o = new JsonObject();
		o.addProperty("version", APP_VERSION);
		return o;
	}

	private JsonElement accountDetails(Session s) {
		JsonObject o = new JsonObject();
		o.addProperty("name", s.user.name);
		o.addProperty("phone_number", s.user.phoneNumber);
		o.addProperty("phone_number_alt", s.user.phoneNumberAlt);
		o.addProperty("email", s.user.email);
		return o;
	}

	private JsonElement accountSetDetails(Session s, JsonObject p) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> e : p.entrySet()) {
			String value = e.getValue().getAsString();
			switch (e.getKey()) {
			case "email":
				if (users.containsKey(value.toLowerCase(Locale.US)))
					throw new ApiError(409, "An account with this email already exists");
				users.remove(s.user.email.toLowerCase(Locale.US));
				s.user.email = value;
				users.put(value.toLowerCase(Locale.US), s.user);
				break;
			case "password": s.user.password = value; break;
			case "name": s.user.name = value; break;
			case "phone_number": s.user.phoneNumber = value; break;
			case "phone_number_alt": s.user.phoneNumberAlt = value; break;
			default: throw new ApiError(400, "Unknown account field " + e.getKey());
			}
			o.addProperty(e.getKey(), true);
		}
		return o;
	}

	private JsonElement accountAddBonus(Session s, JsonObject p) {
		int reason = p.get("reason_id").getAsInt();
		boolean added = s.user.bonusReasons.add(reason);
		long granted = added ? (reason == 1 ? REFERRAL_BONUS_BYTES : BONUS_BYTES) : 0;
		s.user.bonus += granted;
		JsonObject o = new JsonObject();
		o.addProperty("operation_result", added ? "success" : "nok");
		o.addProperty("rewarded_space", granted);
		return o;
	}

	private JsonElement accountLicence(Session s) {
		JsonObject o = new JsonObject();
		o.addProperty("daily_upload_bytes", DAILY_UPLOAD_BYTES);
		o.addProperty("daily_upload_files", DAILY_UPLOAD_FILES);
		o.addProperty("sync_space", s.user.syncSpace);
		o.addProperty("upload_size_limit", UPLOAD_SIZE_LIMIT);
		JsonObject bonus = new JsonObject();
		bonus.addProperty("backup", s.user.bonus);
		o.add("bonus_space", bonus);
		o.add("upgrades", new JsonArray());
		return o;
	}

	private JsonElement accountBillingHistory(Session s, JsonObject p) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		long from, to;
		try {
			from = day.parse(p.get("start_date").getAsString()).getTime();
			to = day.parse(p.get("end_date").getAsString()).getTime() + 24L * 60 * 60 * 1000;
		} catch (ParseException e) {
			throw new ApiError(400, "Bad date");
		}
		JsonArray history = new JsonArray();
		for (Invoice invoice : s.user.invoices) {
			if (invoice.date.getTime() < from || invoice.date.getTime() >= to)
				continue;
			JsonObject item = new JsonObject();
			item.addProperty("date", invoice.date.getTime() / 1000);
			item.addProperty("description", invoice.description);
			item.addProperty("amount", invoice.amount);
			item.addProperty("invid", invoice.invid);
			history.add(item);
		}
		return object("history", history);
	}

	/** Usage of the account, or of one device's backup when device is given. */
	private JsonElement usage(User u, Device device) {
		long syncBytes = 0, backupBytes = 0, backupFiles = 0, backupFolders = 0;
		for (Res r : resources.values()) {
			if (r.owner != u || r.deleted || r.parent == null)
				continue;
			Res root = rootOf(r);
			if (root == u.syncRoot) {
				if (!r.folder)
					syncBytes += r.size;
			} else if (device == null || root == device.root) {
				if (r.folder) {
					backupFolders++;
				} else {
					backupFiles++;
					backupBytes += r.size;
				}
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("sync_bytes_stored", syncBytes);
		o.addProperty("backup_bytes_stored", backupBytes);
		o.addProperty("backup_files_stored", backupFiles);
		o.addProperty("backup_folders_stored", backupFolders);
		return o;
	}

	/* Devices */

	private Device ownDevice(Session s, JsonObject p) {
		Device d = devices.get(p.get("device_id").getAsString());
		if (d == null || d.user != s.user)
			throw new ApiError(404, "No such device");
		return d;
	}

	private JsonElement accountDevices(Session s) {
		JsonArray list = new JsonArray();
		for (Device d : devices.values()) {
			if (d.user != s.user)
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("device_id", d.id);
			o.addProperty("computer_identify", d.udid);
			o.addProperty("device_name", d.name);
			o.addProperty("device_type", d.type);
			o.addProperty("created", date(d.created));
			o.addProperty("licence", false);
			o.addProperty("os", d.os);
			o.addProperty("resource_root", d.root.id);
			Backup last = lastBackup(d);
			o.addProperty("backupPercent", last == null ? 0 : last.percent);
			if (d.lastBackup != null)
				o.addProperty("last_backup", date(d.lastBackup));
			list.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("devices", list);
		o.addProperty("sync_root", s.user.syncRoot.id);
		return o;
	}

	private JsonElement deviceRoots(Session s, Device d) {
		JsonObject o = new JsonObject();
		o.addProperty("sync_root", s.user.syncRoot.id);
		o.addProperty("device_root", d.root.id);
		return o;
	}

	/** last_backup falls back to the device's creation time before its first backup, as the dashboard needs a date. */
	private JsonElement deviceInfo(Device d) {
		JsonObject o = new JsonObject();
		o.addProperty("last_backup", date(d.lastBackup != null ? d.lastBackup : d.created));
		o.addProperty("last_known_ip", d.lastIp);
		JsonArray recent = new JsonArray();
		for (String id : d.recentChanges) {
			JsonObject item = new JsonObject();
			item.addProperty("resource_id", id);
			recent.add(item);
		}
		o.add("recent_changes", recent);
		return o;
	}

	/** The licence check stays in force: every device's licence is refused. */
	private JsonElement deviceLicence(Session s) {
		long allocated = s.user.syncSpace + s.user.bonus;
		JsonObject o = new JsonObject();
		o.addProperty("expired", true);
		o.addProperty("licence_type", "free");
		o.addProperty("unlimited", false);
		o.addProperty("powered_by", "Norraria");
		o.addProperty("space_allocated", allocated);
		o.addProperty("space_remaining", Math.max(0, allocated - usedBytes(s.user)));
		return o;
	}

	private JsonElement deviceIgnore(Device d) {
		JsonObject o = new JsonObject();
		JsonArray ids = new JsonArray();
		for (String id : d.ignoredFiles)
			ids.add(id);
		o.add("resource_ids", ids);
		o.addProperty("remove_from_selection", !d.ignoredFiles.isEmpty() || !d.ignoredFolders.isEmpty());
		JsonObject paths = new JsonObject();
		for (Map.Entry<String, String> e : d.ignoredFolders.entrySet())
			paths.addProperty(e.getKey(), e.getValue());
		o.add("folder_paths", paths);
		return o;
	}

	private JsonElement deviceUpdate(Session s, JsonObject p) {
		if (p.has("device_name"))
			s.device.name = p.get("device_name").getAsString();
		if (p.has("registration_id"))
			s.device.pushId = p.get("registration_id").getAsString();
		return success();
	}

	private JsonElement deviceBackups(Device d) {
		JsonArray list = new JsonArray();
		List<Backup> own = new ArrayList<Backup>();
		for (Backup b : backups.values())
			if (b.device == d)
				own.add(0, b);
		for (Backup b : own) {
			JsonObject o = new JsonObject();
			o.addProperty("state", b.state);
			o.addProperty("started", date(b.started));
			o.addProperty("updated", date(b.updated));
			o.addProperty("added_files", b.addedFiles);
			o.addProperty("added_folders", b.addedFolders);
			list.add(o);
		}
		return object("backups", list);
	}

	private JsonElement backupInitiate(Device d) {
		Backup b = new Backup();
		b.id = String.valueOf(nextId++);
		b.device = d;
		backups.put(b.id, b);
		JsonObject o = success();
		o.addProperty("backup_id", b.id);
		return o;
	}

	private JsonElement backupState(Session s, JsonObject p) {
		Backup b = backups.get(p.get("backup_id").getAsString());
		if (b == null || b.device.user != s.user)
			throw new ApiError(404, "No such backup");
		b.state = p.get("state").getAsString();
		b.addedFiles = p.get("added_files").getAsInt();
		b.percent = p.get("percent").getAsInt();
		b.updated = new Date();
		if (b.state.equals("completed"))
			b.device.lastBackup = b.updated;
		return new JsonObject();
	}

	private Backup lastBackup(Device d) {
		Backup last = null;
		for (Backup b : backups.values())
			if (b.device == d)
				last = b;
		return last;
	}

	/* Folder tree */

	private JsonElement folderResources(Session s, JsonObject p) {
		Res folder = readable(s, p.get("folder_id").getAsString());
		List<Res> items = new ArrayList<Res>();
		for (Res child : children(folder))
			if (child.folder)
				items.add(child);
		for (Res child : children(folder))
			if (!child.folder)
				items.add(child);
		if (p.has("start_from")) {
			String from = p.get("start_from").getAsString();
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).id.equals(from)) {
					items = items.subList(i + 1, items.size());
					break;
				}
		}
		int limit = p.get("limit").getAsInt();
		if (limit > 0 && items.size() > limit)
			items = items.subList(0, limit);
		JsonArray folders = new JsonArray(), files = new JsonArray();
		for (Res r : items)
			(r.folder ? folders : files).add(resourceJson(r));
		JsonObject o = new JsonObject();
		o.add("folders", folders);
		o.add("files", files);
		return o;
	}

	private JsonElement folderCreate(Session s, JsonObject p) {
		Res parent = owned(s, p.get("parent_id").getAsString());
		String name = p.get("name").getAsString();
		Res folder = childNamed(parent, name);
		if (folder == null)
			folder = newRes(s.user, parent, name, true);
		else if (!folder.folder)
			throw new ApiError(409, "A file has this name");
		return resourceJson(folder);
	}

	private JsonElement remove(Session s, JsonObject p, String list) {
		JsonArray results = new JsonArray();
		for (JsonElement e : p.get(list).getAsJsonArray()) {
			JsonObject item = e.getAsJsonObject();
			Res r = owned(s, item.get("resource_id").getAsString());
			if (r.parent == null || r.folder != list.equals("folders"))
				throw new ApiError(400, "Cannot remove this resource here");
			Res root = rootOf(r);
			for (Device d : devices.values())
				if (d.root == root) {
					if (r.folder)
						d.ignoredFolders.put(r.id, devicePath(r));
					else
						d.ignoredFiles.add(r.id);
				}
			markDeleted(r);
			JsonObject result = new JsonObject();
			result.addProperty("ikey", item.get("ikey").getAsString());
			result.addProperty("operation_result", "success");
			results.add(result);
		}
		return object(list, results);
	}

	private JsonElement resourceMove(Session s, JsonObject p) {
		Res dest = owned(s, p.get("dest_resource").getAsString());
		JsonArray results = new JsonArray();
		for (JsonElement e : p.get("resources").getAsJsonArray()) {
			String id = e.getAsString();
			Res r = resources.get(id);
			String problem = null;
			if (r == null || r.deleted || r.owner != s.user)
				problem = "No such resource";
			else if (r.parent == null)
				problem = "A root cannot be moved";
			else if (!dest.folder || isWithin(dest, r))
				problem = "Cannot move into this destination";
			else if (childNamed(dest, r.name) != null)
				problem = "The destination holds this name";
			JsonObject result = new JsonObject();
			result.addProperty("resource_id", id);
			if (problem == null) {
				r.parent = dest;
				result.addProperty("operation_result", "success");
			} else {
				fail(result, "nok", 400, problem);
			}
			results.add(result);
		}
		return object("resources", results);
	}

	private JsonElement fileDetails(Session s, JsonObject p) {
		JsonArray list = new JsonArray();
		for (JsonElement e : p.get("resource_ids").getAsJsonArray())
			list.add(resourceJson(readable(s, e.getAsString())));
		return object("file_data", list);
	}

	/* Uploads */

	private JsonElement fileDataCheck(Session s, JsonObject p) {
		JsonArray results = new JsonArray();
		for (JsonElement e : p.get("check_keys").getAsJsonArray()) {
			JsonObject result = new JsonObject();
			result.addProperty("datakey", e.getAsString());
			result.addProperty("found", s.user.blobs.containsKey(e.getAsString()));
			results.add(result);
		}
		return object("check_results", results);
	}

	private JsonElement fileStartUpload(Session s, JsonObject p) {
		JsonArray urls = new JsonArray();
		for (JsonElement e : p.get("data_keys").getAsJsonArray()) {
			UploadSession upload = new UploadSession();
			upload.user = s.user;
			upload.datakey = e.getAsString();
			String key = randomKey();
			uploads.put(key, upload);
			JsonObject creds = new JsonObject();
			creds.addProperty("url", base + "/upload/" + key);
			creds.addProperty("upload_key", key);
			creds.addProperty("bucket", "stub");
			urls.add(creds);
		}
		return object("upload_urls", urls);
	}

	private JsonElement uploadComplete(Session s, JsonObject p) {
		JsonArray results = new JsonArray();
		for (JsonElement e : p.get("uploads").getAsJsonArray()) {
			JsonObject item = e.getAsJsonObject();
			UploadSession upload = uploads.get(item.get("upload_key").getAsString());
			String problem = null;
			if (upload == null || upload.user != s.user || !upload.datakey.equals(item.get("datakey").getAsString()))
				problem = "No such upload";
			else if (upload.bytes == null || upload.bytes.length != item.get("filesize").getAsLong())
				problem = "Size does not match";
			else if (!md5(upload.bytes).equals(item.get("checksum").getAsString()))
				problem = "Checksum does not match";
			JsonObject result = new JsonObject();
			if (problem == null) {
				s.user.blobs.put(upload.datakey, upload.bytes);
				uploads.remove(item.get("upload_key").getAsString());
				result.addProperty("operation_result", "success");
			} else {
				fail(result, "failed", 400, problem);
			}
			results.add(result);
		}
		return object("upload_results", results);
	}

	private JsonElement fileStore(Session s, JsonObject p) {
		JsonArray results = new JsonArray();
		for (JsonElement e : p.get("files").getAsJsonArray()) {
			JsonObject item = e.getAsJsonObject();
			JsonObject result = new JsonObject();
			result.addProperty("ikey", item.get("ikey").getAsString());
			Res parent = owned(s, item.get("parent_id").getAsString());
			String name = item.get("filename").getAsString();
			byte[] bytes = s.user.blobs.get(item.get("datakey").getAsString());
			Res existing = childNamed(parent, name);
			long freed = existing == null || existing.folder ? 0 : existing.size;
			String problem = null;
			int code = 400;
			if (bytes == null || bytes.length != item.get("size").getAsLong())
				problem = "No stored data of this size for this datakey";
			else if (existing != null && existing.folder)
				problem = "A folder has this name";
			else if (bytes.length > UPLOAD_SIZE_LIMIT
					|| usedBytes(s.user) - freed + bytes.length > s.user.syncSpace + s.user.bonus) {
				code = 413;
				problem = "Not enough space";
			}
			if (problem != null) {
				fail(result, "failed", code, problem);
			} else if (existing != null && existing.datakey.equals(item.get("datakey").getAsString())) {
				result.addProperty("operation_result", "nochange");
			} else {
				Res file = existing != null ? existing : newRes(s.user, parent, name, false);
				file.datakey = item.get("datakey").getAsString();
				file.size = bytes.length;
				file.modified = new Date();
				for (Device d : devices.values())
					if (d.user == s.user && (d == s.device || d.root == rootOf(file))) {
						d.recentChanges.remove(file.id);
						d.recentChanges.add(0, file.id);
					}
				result.addProperty("operation_result", "success");
			}
			results.add(result);
		}
		return object("files", results);
	}

	/* Downloads: file/download and file/thumbnail both link to the stored bytes */

	private JsonElement links(Session s, JsonObject p) {
		JsonArray list = new JsonArray();
		for (JsonElement e : p.get("resource_ids").getAsJsonArray()) {
			Res r = readable(s, e.getAsString());
			if (r.folder)
				throw new ApiError(400, "A folder has no data");
			Link link = new Link();
			link.resource = r;
			link.expiry = System.currentTimeMillis() + LINK_LIFETIME;
			String token = randomKey();
			links.put(token, link);
			JsonObject o = new JsonObject();
			o.addProperty("resource_id", r.id);
			o.addProperty("link", base + "/blob/" + token);
			o.addProperty("expiry", date(new Date(link.expiry)));
			list.add(o);
		}
		return object("download_links", list);
	}

	/* Shares */

	private JsonElement shareIndex(Session s, boolean incoming) {
		JsonArray list = new JsonArray();
		for (Share share : shares.values()) {
			boolean listed = incoming ? share.members.containsValue(s.user.email.toLowerCase(Locale.US))
					: share.owner == s.user;
			if (listed && !share.resource.deleted)
				list.add(shareJson(share));
		}
		return object("shares", list);
	}

	private JsonElement shareCreateOrUpdate(Session s, JsonObject p, boolean creating) {
		Share share;
		if (creating) {
			share = new Share();
			share.key = randomKey();
			share.owner = s.user;
			share.resource = owned(s, p.get("resource_id").getAsString());
		} else {
			share = ownShare(s, p);
		}
		share.aclPublic = p.get("acl_public").getAsBoolean();
		share.aclPrivate = p.get("acl_private").getAsBoolean();
		if (p.has("acl_password_protected"))
			share.aclPasswordProtected = p.get("acl_password_protected").getAsBoolean();
		if (p.has("acl_password"))
			share.password = p.get("acl_password").getAsString();
		if (!share.aclPasswordProtected)
			share.password = null;
		else if (share.password == null)
			throw new ApiError(400, "A password is needed");
		if (p.has("members"))
			share.members = members(share, p.get("members").getAsJsonArray());
		shares.put(share.key, share);
		return object("data", shareJson(share));
	}

	/** The full new member set; members kept from before keep their member keys. */
	private Map<String, String> members(Share share, JsonArray list) {
		Map<String, String> members = new LinkedHashMap<String, String>();
		for (JsonElement e : list) {
			String email = e.getAsJsonObject().get("email").getAsString().toLowerCase(Locale.US);
			if (!email.contains("@"))
				throw new ApiError(400, "Not an email address: " + email);
			String key = null;
			for (Map.Entry<String, String> old : share.members.entrySet())
				if (old.getValue().equals(email))
					key = old.getKey();
			members.put(key != null ? key : String.valueOf(nextId++), email);
		}
		return members;
	}

	private JsonElement shareDelete(Session s, JsonObject p) {
		shares.remove(ownShare(s, p).key);
		return success();
	}

	private JsonElement shareMemberIndex(Session s) {
		Set<String> emails = new HashSet<String>();
		JsonArray list = new JsonArray();
		for (Share share : shares.values())
			if (share.owner == s.user)
				for (String email : share.members.values())
					if (emails.add(email)) {
						JsonObject o = new JsonObject();
						o.addProperty("email", email);
						list.add(o);
					}
		return object("data", list);
	}

	private JsonElement shareMemberDelete(Session s, JsonObject p) {
		Share share = ownShare(s, p);
		if (!share.members.values().remove(p.get("email").getAsString().toLowerCase(Locale.US)))
			throw new ApiError(404, "Not a member of this share");
		return success();
	}

	private Share ownShare(Session s, JsonObject p) {
		Share share = shares.get(p.get("share_key").getAsString());
		if (share == null || share.owner != s.user)
			throw new ApiError(404, "No such share");
		return share;
	}

	private JsonObject shareJson(Share share) {
		JsonObject o = new JsonObject();
		o.addProperty("share_key", share.key);
		if (share.aclPublic)
			o.addProperty("share_url", base + "/s/" + share.key);
		o.addProperty("resource_id", share.resource.id);
		o.addProperty("resource_name", share.resource.name);
		o.addProperty("resource_type", share.resource.folder ? "folder" : "file");
		o.addProperty("resource_over_public_limit", false);
		o.addProperty("acl_public", share.aclPublic);
		o.addProperty("acl_private", share.aclPrivate);
		o.addProperty("acl_password_protected", share.aclPasswordProtected);
		JsonObject members = new JsonObject();
		for (Map.Entry<String, String> e : share.members.entrySet()) {
			JsonObject member = new JsonObject();
			member.addProperty("email", e.getValue());
			members.add(e.getKey(), member);
		}
		o.add("members", members);
		return o;
	}

	/* Tree helpers */

	private Res newRes(User owner, Res parent, String name, boolean folder) {
		Res r = new Res();
		r.id = String.valueOf(nextId++);
		r.owner = owner;
		r.parent = parent;
		r.name = name;
		r.folder = folder;
		resources.put(r.id, r);
		return r;
	}

	private List<Res> children(Res folder) {
		List<Res> list = new ArrayList<Res>();
		for (Res r : resources.values())
			if (r.parent == folder && !r.deleted)
				list.add(r);
		return list;
	}

	private Res childNamed(Res folder, String name) {
		for (Res r : children(folder))
			if (r.name.equals(name))
				return r;
		return null;
	}

	private void markDeleted(Res r) {
		for (Res child : children(r))
			markDeleted(child);
		r.deleted = true;
	}

	private Res rootOf(Res r) {
		while (r.parent != null)
			r = r.parent;
		return r;
	}

	private boolean isWithin(Res r, Res ancestor) {
		for (; r != null; r = r.parent)
			if (r == ancestor)
				return true;
		return false;
	}

	/** The folder's path below its device root, e.g. "/Camera". */
	private String devicePath(Res r) {
		String path = "";
		for (; r.parent != null; r = r.parent)
			path = "/" + r.name + path;
		return path;
	}

	private long usedBytes(User u) {
		long used = 0;
		for (Res r : resources.values())
			if (r.owner == u && !r.deleted && !r.folder)
				used += r.size;
		return used;
	}

	private Res owned(Session s, String id) {
		Res r = resources.get(id);
		if (r == null || r.deleted || r.owner != s.user)
			throw new ApiError(404, "No such resource");
		return r;
	}

	/** The caller's own resource, or one inside a share that names the caller as a member. */
	private Res readable(Session s, String id) {
		Res r = resources.get(id);
		if (r != null && !r.deleted) {
			if (r.owner == s.user)
				return r;
			for (Share share : shares.values())
				if (share.members.containsValue(s.user.email.toLowerCase(Locale.US)) && isWithin(r, share.resource))
					return r;
		}
		throw new ApiError(404, "No such resource");
	}

	private JsonObject resourceJson(Res r) {
		JsonObject o = new JsonObject();
		o.addProperty("resource_id", r.id);
		o.addProperty("resource_type", r.folder ? 2 : 1);
		o.addProperty("state", "active");
		o.addProperty(r.folder ? "folder_name" : "filename", r.name);
		o.addProperty("resource_name", r.name);
		o.addProperty("size", r.size);
		if (r.parent != null)
			o.addProperty("parent_id", r.parent.id);
		o.addProperty("modified", date(r.modified));
		return o;
	}

	/* Small helpers */

	private User userByEmail(String email) {
		User u = users.get(email.toLowerCase(Locale.US));
		if (u == null)
			throw new IllegalArgumentException("No account for " + email);
		return u;
	}

	private static JsonObject object(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	/** Marks one item of an answer failed, with an error like the answer's own. */
	private static void fail(JsonObject result, String operationResult, int code, String message) {
		result.addProperty("operation_result", operationResult);
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		result.add("error", error);
	}

	private static JsonObject success() {
		JsonObject o = new JsonObject();
		o.addProperty("operation_result", "success");
		return o;
	}

	private static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	private String randomKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return String.format("%032x", new BigInteger(1, bytes));
	}

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
