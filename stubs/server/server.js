// Stand-in for the app's chat and API server, which is not to be had: the HTTP API (login, report, feedback) and
// the Socket.IO chat, by the protocol the app's code uses (see the README). app_auth_code comes from the same
// JSON file the remote-config stand-in reads. It serves HTTPS with the key.pem and cert.pem of the folder given.
// Usage: node server.js tls-folder [remote-config.json]
const https = require('node:https');
const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');
const { Server } = require('socket.io');

const tlsFolder = process.argv[2];
const configFile = process.argv[3] || path.join(__dirname, '..', 'remote-config.json');
const tokens = new Map(); // token -> android_id
const reports = [], feedback = [];
const waiting = []; // sockets that asked for a stranger and have none yet

const routes = {
  '/api/auth/login': (form) => {
    if (!form.get('android_id')) return [200, { status: 'failed' }];
    const token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, form.get('android_id'));
    return [200, { status: 'success', token }];
  },
  '/api/auth/report/add': (form) => {
    const report = Object.fromEntries(form);
    if (!report.reporter || !report.report_to || !report.reason) return [400, { status: 'failed' }];
    reports.push(report);
    return [200, { status: 'success' }];
  },
  '/api/feedback/add': (form) => {
    if (!form.get('feedback')) return [400, { status: 'failed' }];
    feedback.push(Object.fromEntries(form));
    return [200, { status: 'success' }];
  },
};

const server = https.createServer({
  key: fs.readFileSync(path.join(tlsFolder, 'key.pem')),
  cert: fs.readFileSync(path.join(tlsFolder, 'cert.pem')),
}, (req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const route = req.method === 'POST' && routes[req.url];
    const [code, reply] = route ? route(new URLSearchParams(body)) : [404, { status: 'not found' }];
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(reply));
  });
});

function secretKey(androidId) {
  const authCode = JSON.parse(fs.readFileSync(configFile, 'utf8')).app_auth_code;
  return crypto.createHmac('sha256', authCode).update(androidId).digest('hex');
}

function part(socket) {
  const partner = socket.data.partner;
  if (!partner) return;
  socket.data.partner = partner.data.partner = null;
  partner.emit('state', { status: 'left' });
}

function unqueue(socket) {
  if (waiting.includes(socket)) waiting.splice(waiting.indexOf(socket), 1);
}

function search(socket) {
  if (socket.data.partner || waiting.includes(socket)) return;
  const other = waiting.shift();
  if (!other) return waiting.push(socket);
  socket.data.partner = other;
  other.data.partner = socket;
  socket.emit('state', { status: 'joined', partnerid: other.id });
  other.emit('state', { status: 'joined', partnerid: socket.id });
}

new Server(server).on('connection', (socket) => {
  const authed = (handler) => (...args) => { if (socket.data.authed) handler(...args); };
  const toPartner = (event, value) => socket.data.partner && socket.data.partner.emit(event, value);
  socket.on('authenticate', (data) => {
    const androidId = tokens.get(data && data.token);
    if (!androidId || socket.handshake.query.secret_key !== secretKey(androidId)) return socket.emit('unauthorized');
    socket.data.authed = true;
    socket.emit('state', { status: 'connected', liveCamStatus: true });
  });
  socket.on('start', authed(() => search(socket)));
  socket.on('next', authed(() => { part(socket); search(socket); }));
  socket.on('leave', authed(() => { part(socket); unqueue(socket); }));
  socket.on('disconnect', () => { part(socket); unqueue(socket); });
  socket.on('chat message', authed((message) => toPartner('chat message', message)));
  socket.on('read', authed((id) => toPartner('receipt', id)));
  socket.on('typing', authed(() => toPartner('typing', '1')));
});

server.listen(4000, () => console.log('stand-in server listening on port 4000'));
