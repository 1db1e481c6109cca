// Stand-in for the ORX STREAM backend API server, which can't be had here. It serves every route
// that src/main/java/ma/orx/stream/data/OrxApi.kt names, with the JSON the data/ models read,
// computed from the small catalog in catalog.json, and it keeps accounts in memory.
//
// Start:  node stubs/server.js          (plain Node, no packages; listens on 127.0.0.1)
// Settings (environment):
//   PORT=8080        port to listen on
//   PER_PAGE=30      browse page size (at most 30); e.g. PER_PAGE=2 makes paging show
//   ORX_USER=u:pass  optional: make a verified account u (email u@example.com) at start
// App messages come from messages.json, read again at each request, so a run can change it:
//   {"messages": [{"id": "m1", "type": "info", "min_version": 0, "force": false,
//                  "title": "...", "text": "...", "link": null}]}
//   (type is "maintenance", "update" or "info").
// Media (media/clip.mp4, media/clip.m3u8 with clip0.ts and clip1.ts, media/poster.png) were made
// once with ffmpeg; every resolve points at them, and every poster/backdrop path gets poster.png.
// Mail can't be sent: verification links are printed on the console instead.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = Number(process.env.PORT) || 8080;
const PER_PAGE = Math.min(30, Math.max(1, Number(process.env.PER_PAGE) || 30));
const MEDIA_DIR = path.join(__dirname, 'media');
const MESSAGES_FILE = path.join(__dirname, 'messages.json');
const catalog = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalog.json'), 'utf8'));

class HttpError extends Error {
  constructor(status, code) { super(code); this.status = status; }
}

// ---- Catalog -------------------------------------------------------------------------------

const VERSION_LABELS = { dubbed: 'مدبلج', sub: 'مترجم' };
const movieGenres = new Map(catalog.movie_genres.map(g => [g.id, g.name]));
const animeGenres = new Map(catalog.anime_genres.map(g => [g.slug, g.name]));
// One list of every title, each tagged with the type the app uses for it.
const all = [
  ...catalog.movies.map(t => ({ ...t, type: 'movie' })),
  ...catalog.series.map(t => ({ ...t, type: 'series' })),
  ...catalog.anime.map(t => ({ ...t, type: 'anime' })),
];
// Browse and home keys of a single type map to the item type.
const KEY_TYPES = { movies: 'movie', series: 'series', anime: 'anime' };
const ROW_TITLES = {
  trending: 'الأكثر مشاهدة', newest: 'أحدث الإضافات', movies: 'أفلام', series: 'مسلسلات', anime: 'أنمي',
};

const keyOf = t => (t.type === 'movie' ? `m${t.id}` : t.slug);
const genreNames = t => t.genres.map(g =>
  t.type === 'movie' ? movieGenres.get(g) : t.type === 'anime' ? animeGenres.get(g) || g : g);
const versionIds = t => Object.keys(t.versions || {});
const defaultVersion = t => t.default_version || versionIds(t)[0];
// All episode numbers of a title, over every version, in order.
const allEpisodes = t =>
  [...new Set(Object.values(t.versions || {}).flat())].sort((a, b) => a - b);

function toItem(t) {
  const item = {
    type: t.type, title: t.title, year: t.year, rating: t.rating, views: t.views,
    overview: t.overview, genres: genreNames(t),
    poster: `img/poster/${keyOf(t)}.png`, backdrop: `img/backdrop/${keyOf(t)}.png`,
  };
  if (t.type === 'movie') item.id = t.id;
  else Object.assign(item, { slug: t.slug, episodes: allEpisodes(t).length });
  if (t.season != null) item.season = t.season;
  return item;
}

// The titles behind a browse/home key, in the order that key shows them; null for unknown keys.
function listFor(key) {
  const newestFirst = (a, b) => b.added.localeCompare(a.added);
  if (key === 'trending') return [...all].sort((a, b) => b.views - a.views);
  if (key === 'newest') return [...all].sort(newestFirst);
  const type = KEY_TYPES[key];
  return type ? all.filter(t => t.type === type).sort(newestFirst) : null;
}

function findTitle(type, q) {
  if (type === 'movie') return all.find(t => t.type === 'movie' && String(t.id) === q.get('id'));
  if (type === 'series' || type === 'anime') return all.find(t => t.type === type && t.slug === q.get('slug'));
  return undefined;
}

// ---- Catalog routes ------------------------------------------------------------------------

function home() {
  return {
    rows: Object.keys(ROW_TITLES).map(key => ({
      key, title: ROW_TITLES[key], items: listFor(key).slice(0, 10).map(toItem),
    })),
  };
}

function browse({ q }) {
  const type = q.get('type') || 'movies';
  let list = listFor(type);
  if (!list) throw new HttpError(400, 'bad_type');
  const genre = q.get('genre'), year = q.get('year'), lang = q.get('lang');
  // A genre is a numeric id for movies and a slug (or series genre name) otherwise.
  if (genre) list = list.filter(t => t.genres.some(g => String(g) === genre));
  if (year) list = list.filter(t => t.year === year);
  // lang names a version (dubbed/sub); titles without versions (movies) are kept.
  if (lang) list = list.filter(t => !t.versions || (t.versions[lang] || []).length > 0);
  const page = Math.max(1, parseInt(q.get('page'), 10) || 1);
  const total = list.length;
  return {
    type, page, per_page: PER_PAGE, total, pages: Math.ceil(total / PER_PAGE),
    items: list.slice((page - 1) * PER_PAGE, page * PER_PAGE).map(toItem),
  };
}

function genres({ q }) {
  const type = q.get('type') || 'movies';
  const count = (kind, g) => all.filter(t => t.type === kind && t.genres.includes(g)).length;
  if (type === 'movies') {
    return { type, genres: catalog.movie_genres.map(g => ({ id: g.id, name: g.name, count: count('movie', g.id) })) };
  }
  if (type === 'anime') {
    return { type, genres: catalog.anime_genres.map(g => ({ slug: g.slug, name: g.name, count: count('anime', g.slug) })) };
  }
  if (type === 'series') {
    const years = [...new Set(catalog.series.map(t => t.year))].sort().reverse();
    return { type, years };
  }
  // Mixed rows (trending, newest) have no filters.
  return { type, genres: [], years: [] };
}

function search({ q }) {
  const query = q.get('q') || '';
  const needle = query.trim().toLowerCase();
  const found = needle ? all.filter(t => t.title.toLowerCase().includes(needle)) : [];
  const of = type => found.filter(t => t.type === type).map(toItem);
  return { query, movies: of('movie'), series: of('series'), anime: of('anime') };
}

function detail({ q }) {
  const t = findTitle(q.get('type'), q);
  if (!t) throw new HttpError(404, 'not_found');
  const { poster, backdrop, episodes, ...rest } = toItem(t);
  const res = { ...rest, poster, backdrop };
  if (t.type === 'movie') return res;
  const eps = allEpisodes(t), dub = t.versions.dubbed || [], sub = t.versions.sub || [];
  return Object.assign(res, {
    episodes: eps, episode_count: eps.length,
    episodes_dubbed: dub, episodes_sub: sub, has_dubbed: dub.length > 0, has_sub: sub.length > 0,
    versions: versionIds(t).map(id => ({
      id, label: VERSION_LABELS[id] || id, episodes: t.versions[id], default: id === defaultVersion(t),
    })),
  });
}

function resolve({ q, req }) {
  const type = q.get('type');
  const t = findTitle(type, q);
  if (!t) throw new HttpError(404, 'not_found');
  const base = `http://${req.headers.host || `127.0.0.1:${PORT}`}/media`;
  const qualities = { '720p': `${base}/clip.mp4`, '480p': `${base}/clip.m3u8` };
  if (t.type === 'movie') return { type, id: t.id, qualities };
  const ep = parseInt(q.get('ep'), 10);
  const version = q.get('v') || defaultVersion(t);
  if (!(t.versions[version] || []).includes(ep)) throw new HttpError(404, 'not_found');
  return { type, slug: t.slug, ep, version, qualities };
}

function messages() {
  // A missing or broken file means no messages, as does any shape other than the expected one.
  try {
    const data = JSON.parse(fs.readFileSync(MESSAGES_FILE, 'utf8'));
    return { messages: Array.isArray(data.messages) ? data.messages : [] };
  } catch (e) {
    return { messages: [] };
  }
}

// ---- Accounts (in memory) ------------------------------------------------------------------

const users = new Map();    // username -> { username, email, salt, hash, verified, code }
const tokens = new Map();   // token -> username
const failures = new Map(); // lowercased login -> times of recent failed logins
const MAX_FAILURES = 5;
const FAILURE_WINDOW_MS = 15 * 60 * 1000;

const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const str = v => (typeof v === 'string' ? v.trim() : '');
const findUser = login => {
  const l = login.toLowerCase();
  return users.get(l) || [...users.values()].find(u => u.email === l);
};

function addUser(username, email, password, verified) {
  const salt = crypto.randomBytes(8).toString('hex');
  const user = { username, email, salt, hash: hashPassword(password, salt), verified, code: null };
  users.set(username, user);
  return user;
}

// Stands in for the verification mail: a new code, and its link on the console.
function sendVerification(user, req) {
  user.code = crypto.randomBytes(16).toString('hex');
  const host = req.headers.host || `127.0.0.1:${PORT}`;
  console.log(`[mail] verify ${user.username} <${user.email}>: http://${host}/api/auth-verify?code=${user.code}`);
}

function authRegister({ body, req }) {
  const username = str(body.username), email = str(body.email).toLowerCase();
  const password = typeof body.password === 'string' ? body.password : '';
  if (!username || !email || !password) throw new HttpError(400, 'missing_fields');
  if (!/^[a-z0-9_]{3,20}$/.test(username)) throw new HttpError(400, 'invalid_username');
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) throw new HttpError(400, 'invalid_email');
  if (password.length < 6) throw new HttpError(400, 'short_password');
  if (users.has(username)) throw new HttpError(409, 'taken');
  if ([...users.values()].some(u => u.email === email)) throw new HttpError(409, 'email_taken');
  sendVerification(addUser(username, email, password, false), req);
  return { ok: true, email_sent: true };
}

function authVerify({ q }) {
  const code = q.get('code');
  const user = code && [...users.values()].find(u => u.code === code);
  if (!user) throw new HttpError(400, 'bad_code');
  user.verified = true;
  user.code = null;
  return { ok: true, username: user.username };
}

function authLogin({ body }) {
  const login = str(body.login), password = typeof body.password === 'string' ? body.password : '';
  if (!login || !password) throw new HttpError(400, 'missing_fields');
  const key = login.toLowerCase(), now = Date.now();
  const recent = (failures.get(key) || []).filter(time => now - time < FAILURE_WINDOW_MS);
  if (recent.length >= MAX_FAILURES) throw new HttpError(429, 'too_many_attempts');
  const user = findUser(login);
  if (!user || hashPassword(password, user.salt) !== user.hash) {
    failures.set(key, [...recent, now]);
    throw new HttpError(401, 'bad_credentials');
  }
  if (!user.verified) throw new HttpError(403, 'not_verified');
  failures.delete(key);
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.username);
  return { ok: true, token, username: user.username, email: user.email, is_admin: false };
}

function authMe({ req }) {
  const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  const user = m && users.get(tokens.get(m[1]));
  if (!user) throw new HttpError(401, 'unauthorized');
  return { ok: true, username: user.username, email: user.email, is_admin: false };
}

function authLogout({ body }) {
  tokens.delete(str(body.token));
  return { ok: true };
}

function authResend({ body, req }) {
  const login = str(body.login);
  if (!login) throw new HttpError(400, 'missing_fields');
  const user = findUser(login);
  if (!user) throw new HttpError(404, 'not_found');
  if (user.verified) throw new HttpError(409, 'already_verified');
  sendVerification(user, req);
  return { ok: true, email_sent: true };
}

// ---- HTTP ----------------------------------------------------------------------------------

const ROUTES = {
  'GET /api/home': home, 'GET /api/browse': browse, 'GET /api/genres': genres,
  'GET /api/search': search, 'GET /api/detail': detail, 'GET /api/resolve': resolve,
  'GET /api/messages': messages, 'GET /api/auth-me': authMe, 'GET /api/auth-verify': authVerify,
  'POST /api/auth-login': authLogin, 'POST /api/auth-register': authRegister,
  'POST /api/auth-logout': authLogout, 'POST /api/auth-resend': authResend,
};
const CONTENT_TYPES = {
  '.mp4': 'video/mp4', '.m3u8': 'application/vnd.apple.mpegurl', '.ts': 'video/mp2t', '.png': 'image/png',
};

function sendJson(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

// Serves a file of media/ by its bare name only, so no path can leave the folder.
function sendMedia(res, name) {
  const file = path.join(MEDIA_DIR, path.basename(name));
  fs.readFile(file, (err, data) => {
    if (err) return sendJson(res, 404, { ok: false, error: 'not_found' });
    res.writeHead(200, { 'Content-Type': CONTENT_TYPES[path.extname(file)] || 'application/octet-stream' });
    res.end(data);
  });
}

function readBody(req) {
  return new Promise((resolveBody, reject) => {
    let data = '';
    req.setEncoding('utf8');
    req.on('data', chunk => { data += chunk; if (data.length > 65536) req.destroy(); });
    req.on('end', () => {
      try { resolveBody(data ? JSON.parse(data) : {}); } catch (e) { reject(new HttpError(400, 'bad_request')); }
    });
    req.on('error', reject);
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  res.on('finish', () => console.log(`${req.method} ${req.url} -> ${res.statusCode}`));
  if (req.method === 'GET' && url.pathname.startsWith('/media/')) return sendMedia(res, url.pathname.slice(7));
  // Every poster and backdrop path gets the one placeholder image.
  if (req.method === 'GET' && url.pathname.startsWith('/img/')) return sendMedia(res, 'poster.png');
  const handler = ROUTES[`${req.method} ${url.pathname.replace(/\/+$/, '')}`];
  if (!handler) return sendJson(res, 404, { ok: false, error: 'not_found' });
  try {
    const body = req.method === 'POST' ? await readBody(req) : {};
    sendJson(res, 200, handler({ req, q: url.searchParams, body: body || {} }));
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    sendJson(res, e instanceof HttpError ? e.status : 500, { ok: false, error: e instanceof HttpError ? e.message : 'server_error' });
  }
});

if (process.env.ORX_USER) {
  const [name, password] = process.env.ORX_USER.split(':');
  addUser(name, `${name}@example.com`, password, true);
}
server.listen(PORT, '127.0.0.1', () => {
  console.log(`ORX STREAM API stand-in on http://127.0.0.1:${PORT}/ (per_page ${PER_PAGE})`);
});
