// Stand-in for the walkie-talkie app's own server, which can't be had here: the REST API and the Socket.IO events
// that the app uses, with state in memory and uploaded files kept in a folder and served back. One admin account
// comes from seed.json; everything else starts empty. It has no mail service: password-reset codes go to its log.
// Usage: PORT=3100 node server.js   (listens on 127.0.0.1; UPLOAD_DIR sets the upload folder)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3100);
const UPLOAD_DIR = process.env.UPLOAD_DIR || path.join(require('os').tmpdir(), `walkie-uploads-${PORT}`);
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
fs.mkdirSync(UPLOAD_DIR, { recursive: true });

// ------------------------------------------------------------------ state
const db = {
  users: [], channels: [], members: [], messages: [], recordings: [], invites: [], contacts: [],
  suggestions: [], broadcasts: [], logs: [], locations: [], crashReports: [],
};
const tokens = new Map(); // token -> userId
const resetCodes = new Map(); // userId -> code
const ids = {};
const nextId = (kind) => (ids[kind] = (ids[kind] || 0) + 1);
const now = () => new Date().toISOString();
const hash = (password) => crypto.createHash('sha256').update(String(password)).digest('hex');

function addUser({ username, email, phone = null, password, role = 'USER', approved = true }) {
  const user = {
    id: nextId('user'), username, email, phone, passwordHash: hash(password), role, status: 'offline', approved,
    banned: false, bannedAt: null, banReason: null, avatar: null, createdAt: now(), lastLoginAt: null,
    pushToken: null, pushPlatform: null, permissions: null, language: null,
  };
  db.users.push(user);
  return user;
}
addUser({ ...seed.admin, role: 'ADMIN' });

const userById = (id) => db.users.find((u) => u.id === Number(id));
const publicUser = (u) => u && ({ id: u.id, username: u.username, email: u.email, phone: u.phone, avatar: u.avatar, role: u.role, status: u.status });
const brief = (u) => u && ({ id: u.id, username: u.username, avatar: u.avatar });
const adminUser = (u) => ({
  ...publicUser(u), language: u.language, lastLoginAt: u.lastLoginAt, createdAt: u.createdAt, banned: u.banned,
  bannedAt: u.bannedAt, banReason: u.banReason,
  _count: {
    messages: db.messages.filter((m) => m.userId === u.id).length,
    createdChannels: db.channels.filter((c) => c.createdById === u.id).length,
    channels: db.members.filter((m) => m.userId === u.id).length,
  },
});
const log = (userId, action, details = null) =>
  db.logs.unshift({ id: nextId('log'), userId, action, details, ipAddress: '127.0.0.1', createdAt: now() });

function issueToken(user) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.id);
  user.lastLoginAt = now();
  return token;
}

// ------------------------------------------------------------------ channels
const memberOf = (channelId, userId) => db.members.find((m) => m.channelId === Number(channelId) && m.userId === Number(userId));
const channelById = (id) => db.channels.find((c) => c.id === Number(id));

function addMember(channel, userId, role = 'MEMBER') {
  if (memberOf(channel.id, userId)) return memberOf(channel.id, userId);
  if ((channel.bannedUserIds || []).includes(Number(userId))) fail(403, 'Banned from this channel');
  const member = {
    id: nextId('member'), channelId: channel.id, userId: Number(userId), role, isMuted: false, mutedUntil: null,
    isFavorite: false, isPinned: false, joinedAt: now(), isVoiceBanned: false, tempMutedUntil: null,
  };
  db.members.push(member);
  return member;
}

function createChannel(user, { name, description = null, type = 'PUBLIC', pin = null }) {
  const channel = {
    id: nextId('channel'), name, description, category: 'general', type, maxUsers: 100, pin, icon: null,
    color: '#A47551', autoRecord: false, isDefault: false, createdById: user.id, createdAt: now(), updatedAt: now(),
  };
  db.channels.push(channel);
  addMember(channel, user.id, 'ADMIN');
  return channel;
}

const memberView = (m) => ({
  id: m.id, channelId: m.channelId, userId: m.userId, role: m.role, isMuted: m.isMuted, isFavorite: m.isFavorite,
  isPinned: m.isPinned, joinedAt: m.joinedAt, user: publicUser(userById(m.userId)), isVoiceBanned: m.isVoiceBanned,
  mutedUntil: m.tempMutedUntil,
});

function channelView(channel, user, withMembers = false) {
  const me = user && memberOf(channel.id, user.id);
  const members = db.members.filter((m) => m.channelId === channel.id);
  const { pin, bannedUserIds, ...rest } = channel;
  return {
    ...rest, pin: me ? pin : null,
    memberCount: members.length,
    messageCount: db.messages.filter((m) => m.channelId === channel.id).length,
    isFavorite: me ? me.isFavorite : false,
    isMuted: me ? me.isMuted : false,
    isPinned: me ? me.isPinned : false,
    memberRole: me ? me.role : null,
    isMember: !!me,
    createdBy: brief(userById(channel.createdById)),
    members: withMembers ? members.map(memberView) : null,
  };
}

const messageView = (m) => ({ ...m, user: brief(userById(m.userId)) });

// Rooms that a channel's messages and talk reach: whoever joined the channel's room, and every member's sockets
// wherever the member is in the app (socket.io sends once per socket).
const channelAudience = (channelId) =>
  [`channel:${Number(channelId)}`, ...db.members.filter((m) => m.channelId === Number(channelId)).map((m) => `user:${m.userId}`)];

function postMessage(channelId, userId, fields) {
  const message = {
    id: nextId('message'), channelId: Number(channelId), userId, content: '', type: 'TEXT', filePath: null,
    duration: null, isRead: false, isPTT: false, createdAt: now(), transcription: null, ...fields,
  };
  db.messages.push(message);
  io.to(channelAudience(message.channelId)).emit('new-message', messageView(message));
  return message;
}

// ------------------------------------------------------------------ HTTP plumbing
class HttpError extends Error {
  constructor(status, message, extra = {}) { super(message); this.status = status; this.extra = extra; }
}
const fail = (status, message, extra) => { throw new HttpError(status, message, extra); };

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// multipart/form-data: returns { fields, file: { name, type, data } }
function parseMultipart(buffer, contentType) {
  const boundary = /boundary=(?:"([^"]+)"|([^;]+))/.exec(contentType);
  if (!boundary) fail(400, 'missing multipart boundary');
  const delimiter = Buffer.from(`--${boundary[1] || boundary[2]}`);
  const result = { fields: {}, file: null };
  let start = buffer.indexOf(delimiter);
  while (start !== -1) {
    const next = buffer.indexOf(delimiter, start + delimiter.length);
    if (next === -1) break;
    const part = buffer.subarray(start + delimiter.length + 2, next - 2);
    const split = part.indexOf('\r\n\r\n');
    const headers = part.subarray(0, split).toString();
    const data = part.subarray(split + 4);
    // A part's name comes quoted or bare (`name=duration`, as the app's HTTP client writes it).
    const [, quoted, bare] = /\bname=(?:"([^"]*)"|([^;\s]+))/.exec(headers) ?? [];
    const name = quoted ?? bare;
    const filename = /filename="([^"]*)"/.exec(headers)?.[1];
    if (filename !== undefined) {
      result.file = { name: filename, type: /content-type:\s*([^\r\n]+)/i.exec(headers)?.[1] || 'application/octet-stream', data };
    } else if (name) {
      result.fields[name] = data.toString();
    }
    start = next;
  }
  return result;
}

function saveUpload(file) {
  const ext = path.extname(file.name).replace(/[^.a-z0-9]/gi, '') || '.bin';
  const name = `${crypto.randomBytes(8).toString('hex')}${ext}`;
  fs.writeFileSync(path.join(UPLOAD_DIR, name), file.data);
  return `/uploads/${name}`;
}

const routes = [];
const route = (method, pattern, handler, access = 'user') => {
  const keys = [];
  const regex = new RegExp(`^${pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; })}$`);
  routes.push({ method, regex, keys, handler, access });
};

function authenticate(req) {
  const header = req.headers.authorization || '';
  const user = header.startsWith('Bearer ') ? userById(tokens.get(header.slice(7))) : null;
  return user && user.approved && !user.banned ? user : null;
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const send = (status, body, type = 'application/json') => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(type === 'application/json' ? JSON.stringify(body) : body);
  };
  try {
    if (req.method === 'GET' && url.pathname.startsWith('/uploads/')) {
      const file = path.join(UPLOAD_DIR, path.basename(url.pathname));
      if (!fs.existsSync(file)) fail(404, 'not found');
      return send(200, fs.readFileSync(file), 'application/octet-stream');
    }
    for (const r of routes) {
      const match = r.method === req.method && r.regex.exec(url.pathname);
      if (!match) continue;
      const params = Object.fromEntries(r.keys.map((k, i) => [k, decodeURIComponent(match[i + 1])]));
      const user = authenticate(req);
      if (r.access !== 'public' && !user) fail(401, 'Unauthorized');
      if (r.access === 'admin' && user.role !== 'ADMIN') fail(403, 'Admins only');
      const raw = await readBody(req);
      const type = req.headers['content-type'] || '';
      let body = {};
      let upload = null;
      if (type.startsWith('multipart/form-data')) {
        upload = parseMultipart(raw, type);
        body = upload.fields;
      } else if (raw.length) {
        body = JSON.parse(raw.toString());
      }
      const result = await r.handler({ user, params, query: url.searchParams, body, upload, req });
      return send(200, result ?? { ok: true });
    }
    fail(404, `No route ${req.method} ${url.pathname}`);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    send(e.status || 500, { error: e.message, message: e.message, ...(e.extra || {}) });
  }
});

// ------------------------------------------------------------------ auth
const findByLogin = (login) => {
  const key = String(login || '').trim().toLowerCase();
  return db.users.find((u) => u.email.toLowerCase() === key || u.username.toLowerCase() === key);
};

route('POST', '/api/auth/login', ({ body }) => {
  const user = findByLogin(body.email);
  if (!user || user.passwordHash !== hash(body.password)) fail(401, 'Wrong email or password');
  if (user.banned) fail(403, `Account banned${user.banReason ? `: ${user.banReason}` : ''}`);
  if (!user.approved) fail(403, 'Account waiting for approval', { pending: true });
  log(user.id, 'LOGIN');
  return { token: issueToken(user), user: publicUser(user) };
}, 'public');

function validInvite(token) {
  const invite = db.invites.find((i) => i.token === token && i.active);
  if (!invite) return null;
  if (invite.expiresAt && new Date(invite.expiresAt) < new Date()) return null;
  if (invite.maxUses != null && invite.usedCount >= invite.maxUses) return null;
  return invite;
}

function useInvite(invite, user) {
  addMember(channelById(invite.channelId), user.id, invite.role);
  invite.usedCount += 1;
}

route('POST', '/api/auth/register', ({ body }) => {
  const { username, email, password, phone = null, inviteToken = null } = body;
  if (!username || !email || !password) fail(400, 'Username, email and password are required');
  if (String(password).length < 6) fail(400, 'The password must have at least 6 characters');
  if (findByLogin(username) || findByLogin(email)) fail(409, 'Username or email already taken');
  const invite = inviteToken ? validInvite(inviteToken) : null;
  if (inviteToken && !invite) fail(400, 'Invalid invite');
  const user = addUser({ username, email, phone, password, approved: !!invite });
  log(user.id, 'REGISTER');
  const notice = { type: 'NEW_USER_REGISTERED', userId: user.id, username, email, phone, pending: !invite, viaInvite: !!invite };
  db.users.filter((u) => u.role === 'ADMIN').forEach((a) => io.to(`user:${a.id}`).emit('admin-notification', notice));
  if (!invite) return { pending: true, message: 'Your account was created and is waiting for approval', user: publicUser(user) };
  useInvite(invite, user);
  return { token: issueToken(user), user: publicUser(user) };
}, 'public');

route('GET', '/api/auth/me', ({ user }) => ({ user: publicUser(user) }));
route('POST', '/api/auth/logout', ({ req }) => { tokens.delete((req.headers.authorization || '').slice(7)); });

function socialSignIn(idToken) {
  // In place of Google's or Apple's verification, the stand-in reads the account from the token's payload.
  let claims;
  try { claims = JSON.parse(Buffer.from(String(idToken).split('.')[1], 'base64url').toString()); } catch { fail(401, 'Invalid ID token'); }
  if (!claims.email) fail(401, 'Invalid ID token');
  let user = findByLogin(claims.email);
  if (!user) user = addUser({ username: claims.name || claims.email.split('@')[0], email: claims.email, password: crypto.randomBytes(12).toString('hex'), approved: false });
  if (user.banned) fail(403, 'Account banned');
  if (!user.approved) fail(403, 'Your account was created and is waiting for approval', { pending: true });
  return { token: issueToken(user), user: publicUser(user) };
}
route('POST', '/api/auth/google', ({ body }) => socialSignIn(body.idToken), 'public');
route('POST', '/api/auth/apple', ({ body }) => socialSignIn(body.idToken), 'public');

route('POST', '/api/auth/forgot-password', ({ body }) => {
  const user = findByLogin(body.email);
  if (user) {
    const code = String(crypto.randomInt(100000, 1000000));
    resetCodes.set(user.id, code);
    console.log(`password reset code for ${user.username}: ${code}`);
  }
}, 'public');

route('POST', '/api/auth/reset-password', ({ body }) => {
  const user = findByLogin(body.email);
  if (!user || resetCodes.get(user.id) !== String(body.token).trim()) fail(400, 'Invalid or expired code');
  if (String(body.newPassword).length < 6) fail(400, 'The password must have at least 6 characters');
  user.passwordHash = hash(body.newPassword);
  resetCodes.delete(user.id);
}, 'public');

// ------------------------------------------------------------------ users and contacts
route('POST', '/api/users/push-token', ({ user, body }) => { user.pushToken = body.token; user.pushPlatform = body.platform; });
route('POST', '/api/users/permissions', ({ user, body }) => { user.permissions = body; });
route('POST', '/api/users/avatar', ({ user, upload }) => {
  if (!upload?.file) fail(400, 'No file');
  user.avatar = saveUpload(upload.file);
  return { user: publicUser(user) };
});
route('PUT', '/api/users/me', ({ user, body }) => {
  const taken = (login) => db.users.some((u) => u !== user && findByLogin(login) === u);
  if (!String(body.username || '').trim() || !String(body.email || '').trim()) fail(400, 'Username and email are required');
  if (taken(body.username) || taken(body.email)) fail(409, 'Username or email already taken');
  Object.assign(user, { username: body.username.trim(), email: body.email.trim(), phone: body.phone || null });
  return { user: publicUser(user) };
});
route('POST', '/api/users/me/password', ({ user, body }) => {
  if (user.passwordHash !== hash(body.currentPassword)) fail(400, 'The current password is wrong');
  if (String(body.newPassword || '').length < 6) fail(400, 'The password must have at least 6 characters');
  user.passwordHash = hash(body.newPassword);
});
route('GET', '/api/users/search', ({ user, query }) => {
  const q = (query.get('q') || '').trim().toLowerCase();
  const users = q ? db.users.filter((u) => u.id !== user.id && u.approved && u.username.toLowerCase().includes(q)) : [];
  return { users: users.map(publicUser) };
});
route('GET', '/api/contacts', ({ user }) => ({
  contacts: db.contacts.filter((c) => c.userId === user.id).map((c) => publicUser(userById(c.contactId))),
}));
route('POST', '/api/contacts', ({ user, body }) => {
  if (!userById(body.userId) || Number(body.userId) === user.id) fail(404, 'User not found');
  if (!db.contacts.some((c) => c.userId === user.id && c.contactId === Number(body.userId))) {
    db.contacts.push({ userId: user.id, contactId: Number(body.userId) });
  }
});
route('DELETE', '/api/contacts/:userId', ({ user, params }) => {
  db.contacts = db.contacts.filter((c) => !(c.userId === user.id && c.contactId === Number(params.userId)));
});

// ------------------------------------------------------------------ channels
const visible = (c) => c.type !== 'DIRECT';
route('GET', '/api/channels', ({ user }) => ({
  joined: db.channels.filter((c) => memberOf(c.id, user.id)).map((c) => channelView(c, user)),
  available: db.channels.filter((c) => visible(c) && c.type === 'PUBLIC' && !memberOf(c.id, user.id)).map((c) => channelView(c, user)),
}));
route('POST', '/api/channels', ({ user, body }) => {
  if (!String(body.name || '').trim()) fail(400, 'A name is required');
  if (body.type === 'PRIVATE' && !body.pin) fail(400, 'A private channel needs a PIN');
  return { channel: channelView(createChannel(user, { ...body, name: body.name.trim() }), user) };
});
route('POST', '/api/channels/direct', ({ user, body }) => {
  const other = userById(body.userId);
  if (!other || other.id === user.id) fail(404, 'User not found');
  let channel = db.channels.find((c) => c.type === 'DIRECT' && memberOf(c.id, user.id) && memberOf(c.id, other.id));
  if (!channel) {
    channel = createChannel(user, { name: `${user.username} & ${other.username}`, type: 'DIRECT' });
    addMember(channel, other.id);
  }
  return { channel: channelView(channel, user) };
});

function requireChannel(id, user, { member = true, manage = false } = {}) {
  const channel = channelById(id);
  if (!channel) fail(404, 'Channel not found');
  const me = memberOf(channel.id, user.id);
  if (member && !me && user.role !== 'ADMIN') fail(403, 'Not a member of this channel');
  if (manage && user.role !== 'ADMIN' && !['ADMIN', 'MODERATOR'].includes(me?.role)) fail(403, 'Not allowed');
  return channel;
}

route('GET', '/api/channels/:id', ({ user, params }) => {
  const channel = requireChannel(params.id, user, { member: false });
  return { channel: channelView(channel, user, true), isMember: !!memberOf(channel.id, user.id) };
});
route('POST', '/api/channels/:id/join', ({ user, params, body }) => {
  const channel = requireChannel(params.id, user, { member: false });
  if (channel.type === 'PRIVATE' && body.pin !== channel.pin) fail(403, 'Wrong PIN');
  addMember(channel, user.id);
  return { channel: channelView(channel, user) };
});
route('POST', '/api/channels/:id/leave', ({ user, params }) => {
  const channel = requireChannel(params.id, user);
  db.members = db.members.filter((m) => !(m.channelId === channel.id && m.userId === user.id));
});
route('POST', '/api/channels/:id/pin', ({ user, params }) => {
  const channel = requireChannel(params.id, user);
  const me = memberOf(channel.id, user.id);
  me.isPinned = !me.isPinned;
  me.isFavorite = me.isPinned;
  return { channel: channelView(channel, user) };
});
route('POST', '/api/channels/:id/mute', ({ user, params, body }) => {
  const channel = requireChannel(params.id, user);
  const me = memberOf(channel.id, user.id);
  // durationMinutes 0 unmutes; null mutes until unmuted.
  me.isMuted = body.durationMinutes !== 0;
  me.mutedUntil = me.isMuted && body.durationMinutes ? new Date(Date.now() + body.durationMinutes * 60000).toISOString() : null;
  return { channel: channelView(channel, user) };
});
route('POST', '/api/channels/:id/members', ({ user, params, body }) => {
  const channel = requireChannel(params.id, user, { manage: true });
  if (!userById(body.userId)) fail(404, 'User not found');
  return { member: memberView(addMember(channel, body.userId)) };
});
route('DELETE', '/api/channels/:id/members/:userId', ({ user, params }) => {
  const channel = requireChannel(params.id, user, { manage: true });
  db.members = db.members.filter((m) => !(m.channelId === channel.id && m.userId === Number(params.userId)));
});

function moderate(params, user, change) {
  const channel = requireChannel(params.id, user, { manage: true });
  const target = memberOf(channel.id, params.userId);
  if (!target) fail(404, 'Not a member');
  change(target);
  io.to(`user:${target.userId}`).emit(target.isVoiceBanned ? 'voice-ban-update' : 'temp-muted', { channelId: channel.id });
  return { member: memberView(target) };
}
route('POST', '/api/channels/:id/members/:userId/voice-ban', ({ user, params, body }) =>
  moderate(params, user, (m) => { m.isVoiceBanned = body.banned !== false; }));
route('POST', '/api/channels/:id/members/:userId/temp-mute', ({ user, params, body }) =>
  moderate(params, user, (m) => { m.tempMutedUntil = body.minutes === 0 ? null : new Date(Date.now() + (body.minutes || 15) * 60000).toISOString(); }));
route('POST', '/api/channels/:id/members/:userId/ban', ({ user, params }) => {
  const channel = requireChannel(params.id, user, { manage: true });
  const target = Number(params.userId);
  db.members = db.members.filter((m) => !(m.channelId === channel.id && m.userId === target));
  channel.bannedUserIds = [...(channel.bannedUserIds || []), target];
  io.to(`user:${target}`).emit('voice-ban-update', { channelId: channel.id });
});

// messages
route('GET', '/api/channels/:id/messages', ({ user, params }) => {
  const channel = requireChannel(params.id, user);
  return { messages: db.messages.filter((m) => m.channelId === channel.id).map(messageView) };
});
route('POST', '/api/channels/:id/messages', ({ user, params, body }) => {
  const channel = requireChannel(params.id, user);
  if (!String(body.content || '').trim()) fail(400, 'Empty message');
  return { message: messageView(postMessage(channel.id, user.id, { content: body.content })) };
});
route('POST', '/api/channels/:id/voice', ({ user, params, upload }) => {
  const channel = requireChannel(params.id, user);
  if (!upload?.file) fail(400, 'No file');
  const filePath = saveUpload(upload.file);
  const duration = Math.round(Number(upload.fields.duration) || 0);
  db.recordings.push({
    id: nextId('recording'), channelId: channel.id, userId: user.id, filePath, duration, size: upload.file.data.length, createdAt: now(),
  });
  const message = postMessage(channel.id, user.id, {
    content: 'Voice message', type: 'VOICE', filePath, duration, isPTT: upload.fields.isPTT === 'true',
  });
  return { message: messageView(message) };
});
route('POST', '/api/channels/:id/attachments', ({ user, params, upload }) => {
  const channel = requireChannel(params.id, user);
  if (!upload?.file) fail(400, 'No file');
  const type = upload.file.type.startsWith('image/') ? 'IMAGE' : 'FILE';
  return { message: messageView(postMessage(channel.id, user.id, { content: upload.file.name, type, filePath: saveUpload(upload.file) })) };
});
route('DELETE', '/api/messages/:id', ({ user, params }) => {
  const message = db.messages.find((m) => m.id === Number(params.id));
  if (!message) fail(404, 'Message not found');
  const me = memberOf(message.channelId, user.id);
  if (message.userId !== user.id && user.role !== 'ADMIN' && !['ADMIN', 'MODERATOR'].includes(me?.role)) fail(403, 'Not allowed');
  db.messages = db.messages.filter((m) => m !== message);
  io.to(`channel:${message.channelId}`).emit('message-deleted', { channelId: message.channelId, id: message.id });
});

// Speech recognition is not rebuilt: the stand-in's transcription only names the voice message, so that the
// app's flow runs.
route('POST', '/api/messages/:id/transcribe', ({ user, params }) => {
  const message = db.messages.find((m) => m.id === Number(params.id) && m.type === 'VOICE');
  if (!message) fail(404, 'Voice message not found');
  requireChannel(message.channelId, user);
  if (!seed.capabilities.transcription) fail(501, 'Transcription is not available');
  message.transcription = `Voice message of ${message.duration} s by ${userById(message.userId)?.username ?? 'someone'}`;
  return { message: messageView(message) };
});

// invites
route('GET', '/api/channels/:id/invites', ({ user, params }) => {
  const channel = requireChannel(params.id, user);
  return { invites: db.invites.filter((i) => i.channelId === channel.id && i.active) };
});
route('POST', '/api/channels/:id/invites', ({ user, params, body }) => {
  const channel = requireChannel(params.id, user);
  const invite = {
    id: nextId('invite'), token: crypto.randomBytes(9).toString('base64url'), channelId: channel.id, createdById: user.id,
    role: 'MEMBER', maxUses: body.maxUses ?? null, usedCount: 0,
    expiresAt: body.expiryDays ? new Date(Date.now() + body.expiryDays * 86400000).toISOString() : null, active: true, createdAt: now(),
  };
  db.invites.push(invite);
  return { invite };
});
route('DELETE', '/api/channels/:id/invites/:inviteId', ({ user, params }) => {
  requireChannel(params.id, user);
  const invite = db.invites.find((i) => i.id === Number(params.inviteId) && i.channelId === Number(params.id));
  if (!invite) fail(404, 'Invite not found');
  invite.active = false;
});
route('GET', '/api/invites/:token', ({ params }) => {
  const invite = validInvite(params.token);
  if (!invite) fail(404, 'Invalid or expired invite');
  const channel = channelById(invite.channelId);
  return {
    invite: {
      token: invite.token, channel: { id: channel.id, name: channel.name }, createdBy: userById(invite.createdById).username,
      role: invite.role, expiresAt: invite.expiresAt, maxUses: invite.maxUses, usedCount: invite.usedCount,
    },
  };
}, 'public');
route('POST', '/api/invites/:token/join', ({ user, params }) => {
  const invite = validInvite(params.token);
  if (!invite) fail(404, 'Invalid or expired invite');
  if (!memberOf(invite.channelId, user.id)) useInvite(invite, user);
  return { channel: channelView(channelById(invite.channelId), user) };
});

// locations
const locationView = (l) => ({ ...l, user: brief(userById(l.userId)), channel: { id: l.channelId, name: channelById(l.channelId)?.name ?? '' } });
function storeLocation(user, { channelId, latitude, longitude, accuracy = null }) {
  requireChannel(channelId, user);
  db.locations = db.locations.filter((l) => !(l.userId === user.id && l.channelId === Number(channelId)));
  const location = { id: nextId('location'), userId: user.id, channelId: Number(channelId), latitude, longitude, accuracy, createdAt: now() };
  db.locations.push(location);
  io.to(`channel:${location.channelId}`).emit('location-update', locationView(location));
  return location;
}
route('GET', '/api/channels/:id/locations', ({ user, params }) => {
  const channel = requireChannel(params.id, user);
  return { locations: db.locations.filter((l) => l.channelId === channel.id).map(locationView) };
});
route('POST', '/api/locations', ({ user, body }) => ({ location: locationView(storeLocation(user, body)) }));

// ------------------------------------------------------------------ other
route('GET', '/api/conversations', ({ user }) => ({
  conversations: db.channels.filter((c) => memberOf(c.id, user.id)).map((c) => {
    const view = channelView(c, user);
    const messages = db.messages.filter((m) => m.channelId === c.id);
    return {
      channelId: c.id, name: c.name, icon: c.icon, color: c.color, memberCount: view.memberCount, messageCount: messages.length,
      isMuted: view.isMuted, isFavorite: view.isFavorite, lastMessage: messages.length ? messageView(messages[messages.length - 1]) : null,
    };
  }).sort((a, b) => (b.lastMessage?.createdAt || '').localeCompare(a.lastMessage?.createdAt || '')),
}));
route('GET', '/api/dashboard', ({ user }) => {
  const mine = db.channels.filter((c) => memberOf(c.id, user.id));
  const online = (c) => db.members.filter((m) => m.channelId === c.id && userById(m.userId)?.status === 'online').length;
  return {
    stats: {
      channels: mine.length,
      messages: db.messages.filter((m) => m.userId === user.id).length,
      recordings: db.recordings.filter((r) => r.userId === user.id).length,
      favorites: mine.filter((c) => memberOf(c.id, user.id).isFavorite).length,
    },
    recentActivity: db.logs.filter((l) => l.userId === user.id).slice(0, 10).map((l) => ({ ...l, user: { ...brief(user), role: user.role } })),
    favoriteChannels: mine.filter((c) => memberOf(c.id, user.id).isFavorite).map((c) => channelView(c, user)),
    activeChannels: mine.filter((c) => online(c) > 0)
      .map((c) => ({ id: c.id, name: c.name, icon: c.icon, color: c.color, onlineCount: online(c), memberCount: channelView(c, user).memberCount })),
  };
});
const recordingView = (r) => ({ ...r, user: brief(userById(r.userId)), channel: (({ id, name, icon, color }) => ({ id, name, icon, color }))(channelById(r.channelId)) });
route('GET', '/api/recordings', ({ user }) => {
  const recordings = db.recordings.filter((r) => memberOf(r.channelId, user.id)).map(recordingView);
  return { recordings, total: recordings.length };
});
route('DELETE', '/api/recordings/:id', ({ user, params }) => {
  const recording = db.recordings.find((r) => r.id === Number(params.id));
  if (!recording) fail(404, 'Recording not found');
  if (recording.userId !== user.id && user.role !== 'ADMIN') fail(403, 'Not allowed');
  db.recordings = db.recordings.filter((r) => r !== recording);
});

const suggestionView = (s) => ({
  ...s, user: (({ id, username, email, avatar }) => ({ id, username, email, avatar }))(userById(s.userId)),
  reviewedBy: s.reviewedById ? { id: s.reviewedById, username: userById(s.reviewedById)?.username ?? '' } : null,
});
route('GET', '/api/suggestions/mine', ({ user }) => ({ suggestions: db.suggestions.filter((s) => s.userId === user.id).map(suggestionView).reverse() }));
route('POST', '/api/suggestions', ({ user, body }) => {
  if (String(body.title || '').trim().length < 3) fail(400, 'The subject is too short');
  const suggestion = {
    id: nextId('suggestion'), userId: user.id, title: body.title.trim(), content: String(body.content || ''), category: body.category || 'general',
    status: 'PENDING', adminNote: null, reviewedById: null, reviewedAt: null, createdAt: now(), updatedAt: now(),
  };
  db.suggestions.push(suggestion);
  return { suggestion: suggestionView(suggestion) };
});

route('GET', '/api/capabilities', () => seed.capabilities, 'public');
route('GET', '/api/rtc/ice-servers', () => ({ iceServers: [] }));
route('GET', '/api/app-version', () => seed.appVersion, 'public');
// How an admin publishes a build here (the app only reads it); tests use it to offer an update.
route('PUT', '/api/app-version', ({ body }) => { seed.appVersion = body; return seed.appVersion; }, 'admin');
route('POST', '/api/crash-reports', ({ body }) => { db.crashReports.push({ ...body, receivedAt: now() }); }, 'public');

// ------------------------------------------------------------------ admin
route('GET', '/api/admin/users', ({ query }) => {
  const q = (query.get('search') || '').toLowerCase();
  const users = db.users.filter((u) => u.approved && (!q || u.username.toLowerCase().includes(q) || u.email.toLowerCase().includes(q)));
  return { users: users.map(adminUser), total: users.length };
}, 'admin');
route('GET', '/api/admin/users/pending', () => {
  const users = db.users.filter((u) => !u.approved);
  return { users: users.map(adminUser), total: users.length };
}, 'admin');
const requireUser = (id) => userById(id) || fail(404, 'User not found');
route('POST', '/api/admin/users/:id/approve', ({ user, params, body }) => {
  const target = requireUser(params.id);
  target.approved = true;
  (body.channelIds || []).forEach((cid) => channelById(cid) && addMember(channelById(cid), target.id));
  log(user.id, 'APPROVE_USER', target.username);
}, 'admin');
route('POST', '/api/admin/users/:id/reject', ({ user, params }) => {
  const target = requireUser(params.id);
  if (target.approved) fail(400, 'Account is not pending');
  db.users = db.users.filter((u) => u !== target);
  log(user.id, 'REJECT_USER', target.username);
}, 'admin');
route('POST', '/api/admin/users', ({ user, body }) => {
  const { username, email, password, phone = null, role = 'USER' } = body;
  if (!username || !email || !password) fail(400, 'Username, email and password are required');
  if (findByLogin(username) || findByLogin(email)) fail(409, 'Username or email already taken');
  const created = addUser({ username, email, phone, password, role });
  log(user.id, 'CREATE_USER', username);
  return { user: adminUser(created) };
}, 'admin');
route('PUT', '/api/admin/users/:id', ({ body, params }) => {
  const target = requireUser(params.id);
  Object.assign(target, { username: body.username, email: body.email, phone: body.phone ?? null, role: body.role });
  return { user: adminUser(target) };
}, 'admin');
route('POST', '/api/admin/users/:id/reset-password', ({ body, params }) => {
  if (String(body.newPassword || '').length < 6) fail(400, 'The password must have at least 6 characters');
  requireUser(params.id).passwordHash = hash(body.newPassword);
}, 'admin');
const dropSessions = (userId) => [...tokens].forEach(([t, id]) => id === userId && tokens.delete(t));
route('DELETE', '/api/admin/users/:id', ({ user, params }) => {
  const target = requireUser(params.id);
  if (target.id === user.id) fail(400, 'You cannot delete yourself');
  db.users = db.users.filter((u) => u !== target);
  db.members = db.members.filter((m) => m.userId !== target.id);
  dropSessions(target.id);
}, 'admin');
route('POST', '/api/admin/users/:id/ban', ({ user, params, body }) => {
  const target = requireUser(params.id);
  if (target.id === user.id) fail(400, 'You cannot ban yourself');
  Object.assign(target, { banned: true, bannedAt: now(), banReason: body.reason || null });
  dropSessions(target.id);
}, 'admin');
route('POST', '/api/admin/users/:id/unban', ({ params }) => {
  Object.assign(requireUser(params.id), { banned: false, bannedAt: null, banReason: null });
}, 'admin');
route('GET', '/api/admin/channels', ({ user }) => ({ channels: db.channels.filter(visible).map((c) => channelView(c, user)) }), 'admin');
route('DELETE', '/api/admin/channels/:id', ({ params }) => {
  const channel = channelById(params.id) || fail(404, 'Channel not found');
  db.channels = db.channels.filter((c) => c !== channel);
  db.members = db.members.filter((m) => m.channelId !== channel.id);
  db.messages = db.messages.filter((m) => m.channelId !== channel.id);
}, 'admin');
route('GET', '/api/admin/logs', () => ({
  logs: db.logs.map((l) => ({ ...l, user: l.userId && userById(l.userId) ? { ...brief(userById(l.userId)), role: userById(l.userId).role } : null })),
  total: db.logs.length,
}), 'admin');
route('GET', '/api/admin/analytics', () => {
  const byRole = {};
  db.users.forEach((u) => { byRole[u.role] = (byRole[u.role] || 0) + 1; });
  const channels = db.channels.filter(visible);
  return {
    users: { total: db.users.length, online: db.users.filter((u) => u.status === 'online').length, byRole },
    channels: { total: channels.length, public: channels.filter((c) => c.type === 'PUBLIC').length, private: channels.filter((c) => c.type === 'PRIVATE').length },
    messages: { total: db.messages.length },
    recordings: { total: db.recordings.length, totalSize: db.recordings.reduce((n, r) => n + r.size, 0) },
    recentActivity: db.logs.filter((l) => Date.now() - new Date(l.createdAt) < 86400000).length,
    topChannels: channels.map((c) => ({
      id: c.id, name: c.name, messageCount: db.messages.filter((m) => m.channelId === c.id).length,
      memberCount: db.members.filter((m) => m.channelId === c.id).length,
    })).sort((a, b) => b.messageCount - a.messageCount).slice(0, 5),
  };
}, 'admin');
route('GET', '/api/admin/suggestions', ({ query }) => {
  const status = query.get('status');
  return { suggestions: db.suggestions.filter((s) => !status || s.status === status).map(suggestionView).reverse() };
}, 'admin');
route('PATCH', '/api/admin/suggestions/:id', ({ user, params, body }) => {
  const suggestion = db.suggestions.find((s) => s.id === Number(params.id)) || fail(404, 'Suggestion not found');
  Object.assign(suggestion, { status: body.status, adminNote: body.adminNote || null, reviewedById: user.id, reviewedAt: now(), updatedAt: now() });
  return { suggestion: suggestionView(suggestion) };
}, 'admin');
route('GET', '/api/admin/permissions', () => ({
  users: db.users.filter((u) => u.approved).map((u) => ({
    id: u.id, username: u.username, email: u.email, role: u.role, hasPushToken: !!u.pushToken, pushPlatform: u.pushPlatform,
    lastLoginAt: u.lastLoginAt, permissions: u.permissions,
  })),
}), 'admin');
route('GET', '/api/admin/broadcasts', () => ({ broadcasts: [...db.broadcasts].reverse() }), 'admin');
route('POST', '/api/admin/broadcasts', ({ user, body }) => {
  if (!String(body.title || '').trim() || !String(body.body || '').trim()) fail(400, 'A title and a message are required');
  if (body.targetType === 'channel' && !channelById(body.targetChannelId)) fail(400, 'Pick a channel');
  if (body.targetType === 'users' && !(body.targetUserIds || []).length) fail(400, 'Pick at least one user');
  const broadcast = {
    id: nextId('broadcast'), title: body.title.trim(), body: body.body.trim(), targetType: body.targetType || 'all',
    targetChannelId: body.targetChannelId ?? null, targetUserIds: body.targetUserIds ?? null, status: 'pending',
    successCount: null, failureCount: 0, createdById: user.id, createdAt: now(),
  };
  db.broadcasts.push(broadcast);
  return { broadcast };
}, 'admin');
route('POST', '/api/admin/broadcasts/:id/send', ({ params }) => {
  const broadcast = db.broadcasts.find((b) => b.id === Number(params.id)) || fail(404, 'Broadcast not found');
  let targets = db.users.filter((u) => u.approved && !u.banned);
  if (broadcast.targetType === 'channel') targets = targets.filter((u) => memberOf(broadcast.targetChannelId, u.id));
  if (broadcast.targetType === 'users') targets = targets.filter((u) => broadcast.targetUserIds.includes(u.id));
  // Push delivery is not rebuilt: a user with a push token counts as reached.
  broadcast.successCount = targets.filter((u) => u.pushToken).length;
  broadcast.failureCount = targets.length - broadcast.successCount;
  broadcast.status = broadcast.successCount > 0 || targets.length === 0 ? 'sent' : 'failed';
  return { broadcast };
}, 'admin');
route('DELETE', '/api/admin/broadcasts/:id', ({ params }) => {
  db.broadcasts = db.broadcasts.filter((b) => b.id !== Number(params.id));
}, 'admin');
route('GET', '/api/admin/locations', () => ({ locations: db.locations.map(locationView) }), 'admin');

// ------------------------------------------------------------------ Socket.IO
const io = new Server(server, { path: '/socket.io/', cors: { origin: '*' } });
const speakers = new Map(); // channelId -> userId talking now
const groupCalls = new Map(); // channelId -> { sessionId, startedBy, participants: Set, startedAt }
const calls = new Map(); // callId -> { callerId, calleeId, video, acceptedAt, timer }
const socketsOf = (userId) => [...io.sockets.sockets.values()].filter((s) => s.data.userId === userId);

io.use((socket, next) => {
  const userId = tokens.get(socket.handshake.auth?.token);
  const user = userById(userId);
  if (!user || !user.approved || user.banned) return next(new Error('unauthorized'));
  socket.data.userId = user.id;
  next();
});

function callState(channelId) {
  const call = groupCalls.get(channelId);
  return { channelId, sessionId: call?.sessionId ?? null, participants: call ? [...call.participants] : [] };
}

// call-participant-joined/left name who joined or left; call-state carries the whole list (empty once over).
function leaveGroupCall(channelId, userId) {
  const call = groupCalls.get(channelId);
  if (!call || !call.participants.delete(userId)) return;
  const room = io.to(`channel:${channelId}`);
  if (call.participants.size === 0) {
    groupCalls.delete(channelId);
    room.emit('call-ended', { channelId, sessionId: call.sessionId, duration: Math.round((Date.now() - call.startedAt) / 1000) });
  } else {
    room.emit('call-participant-left', { channelId, sessionId: call.sessionId, participants: [userId] });
  }
  room.emit('call-state', callState(channelId));
}

function joinGroupCall(channelId, userId) {
  const call = groupCalls.get(channelId);
  call.participants.add(userId);
  const room = io.to(`channel:${channelId}`);
  room.emit('call-participant-joined', { channelId, sessionId: call.sessionId, participants: [userId] });
  room.emit('call-state', callState(channelId));
}

function endCall(callId, event, payload = {}) {
  const call = calls.get(callId);
  if (!call) return;
  clearTimeout(call.timer);
  calls.delete(callId);
  [call.callerId, call.calleeId].forEach((id) => io.to(`user:${id}`).emit(event, { callId, ...payload }));
}

io.on('connection', (socket) => {
  const user = userById(socket.data.userId);
  const userId = user.id;
  socket.join(`user:${userId}`);
  user.status = 'online';
  io.emit('user-status', { userId, username: user.username, status: 'online' });

  const memberChannel = (channelId) => (memberOf(channelId, userId) || user.role === 'ADMIN' ? Number(channelId) : null);

  socket.on('join-channel', (channelId) => {
    const id = memberChannel(channelId);
    if (!id) return;
    socket.join(`channel:${id}`);
    if (groupCalls.has(id)) socket.emit('call-state', callState(id));
  });
  socket.on('leave-channel', (channelId) => socket.leave(`channel:${Number(channelId)}`));

  socket.on('typing', ({ channelId, isTyping }) => {
    socket.to(`channel:${channelId}`).emit('typing', { channelId, userId, username: user.username, isTyping: !!isTyping });
  });

  socket.on('voice-start', ({ channelId }) => {
    const id = memberChannel(channelId);
    if (!id) return;
    const me = memberOf(id, userId);
    const current = speakers.get(id);
    const speaker = current && current !== userId ? userById(current) : null;
    let reason = null;
    if (me?.isVoiceBanned) reason = 'voice-banned';
    else if (me?.tempMutedUntil && new Date(me.tempMutedUntil) > new Date()) reason = 'temp-muted';
    else if (speaker) reason = 'channel-busy';
    if (reason) {
      return socket.emit('voice-blocked', { channelId: id, reason, currentSpeakerId: speaker?.id ?? null, currentSpeakerName: speaker?.username ?? null });
    }
    speakers.set(id, userId);
    socket.to(channelAudience(id)).emit('voice-start', { channelId: id, userId, user: brief(user) });
  });
  socket.on('voice-data', ({ channelId, audioData, seq }) => {
    if (speakers.get(Number(channelId)) !== userId) return;
    socket.to(`channel:${channelId}`).emit('voice-data', { channelId: Number(channelId), userId, audioData, seq });
  });
  socket.on('voice-end', ({ channelId, duration }) => {
    if (speakers.get(Number(channelId)) === userId) speakers.delete(Number(channelId));
    socket.to(channelAudience(channelId)).emit('voice-end', { channelId: Number(channelId), userId, user: brief(user), duration });
  });
  socket.on('voice-force-stop', ({ channelId, targetUserId }) => {
    const me = memberOf(channelId, userId);
    if (user.role !== 'ADMIN' && !['ADMIN', 'MODERATOR'].includes(me?.role)) return;
    if (speakers.get(Number(channelId)) === Number(targetUserId)) speakers.delete(Number(channelId));
    io.to(`channel:${channelId}`).emit('voice-forced-stop', { channelId: Number(channelId), targetUserId: Number(targetUserId), byUserId: userId });
  });

  socket.on('update-location', (data) => {
    try { storeLocation(user, data); } catch (e) { /* not a member: ignored */ }
  });

  // group calls in a channel
  socket.on('call-start', ({ channelId }) => {
    const id = memberChannel(channelId);
    if (!id) return;
    if (!groupCalls.has(id)) {
      groupCalls.set(id, { sessionId: nextId('callSession'), startedBy: userId, participants: new Set([userId]), startedAt: Date.now() });
      io.to(`channel:${id}`).emit('call-started', { ...callState(id), startedBy: brief(user) });
      io.to(`channel:${id}`).emit('call-state', callState(id));
    } else {
      joinGroupCall(id, userId);
    }
  });
  socket.on('call-join', ({ channelId }) => {
    if (!groupCalls.has(Number(channelId)) || !memberChannel(channelId)) return;
    joinGroupCall(Number(channelId), userId);
  });
  socket.on('call-leave', ({ channelId }) => leaveGroupCall(Number(channelId), userId));
  socket.on('call-data', ({ channelId, audioData, seq }) => {
    const call = groupCalls.get(Number(channelId));
    if (!call || !call.participants.has(userId)) return;
    socket.to(`channel:${channelId}`).emit('call-data', { channelId: Number(channelId), userId, audioData, seq });
  });

  // one-to-one calls: the server makes the callId and relays the signalling between the two users
  const inCall = (id) => [...calls.values()].some((c) => c.callerId === id || c.calleeId === id);
  const peerOf = (callId) => {
    const call = calls.get(callId);
    if (!call || (call.callerId !== userId && call.calleeId !== userId)) return null;
    return call.callerId === userId ? call.calleeId : call.callerId;
  };
  socket.on('rtc:call', ({ toUsername, video }) => {
    const callee = db.users.find((u) => u.username === toUsername && u.approved && !u.banned);
    if (!callee) return socket.emit('rtc:error', { code: 'not_found', message: 'User not found' });
    if (callee.id === userId) return socket.emit('rtc:error', { code: 'self', message: 'You cannot call yourself' });
    if (inCall(userId)) return socket.emit('rtc:error', { code: 'in_call', message: 'Already in a call' });
    const callId = crypto.randomUUID();
    if (inCall(callee.id)) return socket.emit('rtc:busy', { callId });
    // A callee without a socket is reached by a push, whose delivery is not rebuilt: the call rings all the same.
    const timer = setTimeout(() => endCall(callId, 'rtc:timeout'), Number(process.env.RING_TIMEOUT_MS || 30000));
    calls.set(callId, { callerId: userId, calleeId: callee.id, video: !!video, acceptedAt: null, timer });
    io.to(`user:${callee.id}`).emit('rtc:incoming', { callId, from: brief(user), video: !!video });
    socket.emit('rtc:ringing', { callId });
  });
  socket.on('rtc:accept', ({ callId }) => {
    const call = calls.get(callId);
    if (!call || call.calleeId !== userId) return;
    clearTimeout(call.timer);
    call.acceptedAt = Date.now();
    io.to(`user:${call.callerId}`).emit('rtc:accepted', { callId });
  });
  socket.on('rtc:reject', ({ callId }) => { if (calls.get(callId)?.calleeId === userId) endCall(callId, 'rtc:rejected'); });
  socket.on('rtc:cancel', ({ callId }) => { if (calls.get(callId)?.callerId === userId) endCall(callId, 'rtc:canceled'); });
  socket.on('rtc:end', ({ callId }) => {
    const call = calls.get(callId);
    if (!peerOf(callId)) return;
    endCall(callId, 'rtc:ended', { durationSec: call.acceptedAt ? Math.round((Date.now() - call.acceptedAt) / 1000) : 0 });
  });
  ['rtc:offer', 'rtc:answer', 'rtc:ice'].forEach((event) => socket.on(event, (data) => {
    const peer = peerOf(data?.callId);
    if (peer) io.to(`user:${peer}`).emit(event, data);
  }));

  socket.on('disconnect', () => {
    if (socketsOf(userId).length > 0) return;
    user.status = 'offline';
    io.emit('user-status', { userId, username: user.username, status: 'offline' });
    speakers.forEach((speaker, channelId) => speaker === userId && speakers.delete(channelId));
    groupCalls.forEach((_, channelId) => leaveGroupCall(channelId, userId));
    calls.forEach((call, callId) => (call.callerId === userId || call.calleeId === userId) && endCall(callId, 'rtc:ended', { durationSec: 0 }));
  });
});

server.keepAliveTimeout = 60000; // idle connections outlive the app's HTTP client's unprobed reuse (10 s)
server.listen(PORT, '127.0.0.1', () => console.log(`walkie stand-in server on http://127.0.0.1:${PORT}`));
