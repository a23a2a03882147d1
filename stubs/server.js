// Starts the stand-ins for the servers the SDKs talk to, on 127.0.0.1, until it is stopped.
// CymeNia's three (cymenia-backend.js, socket-server.js, crash-items.js) share one HTTP server on
// CYMENIA_STUBS_PORT (default 8731), and so does AiQua's (aiqua-backend.js). GET /_received lists
// what each of them received.
const http = require('http');
const JSONbig = require('json-bigint')({ useNativeBigInt: true });
const backend = require('./cymenia-backend');
const socketServer = require('./socket-server');
const crashItems = require('./crash-items');
const aiqua = require('./aiqua-backend');

function start(port, stubs) {
  const server = http.createServer((req, res) => {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      if (req.method === 'GET' && req.url === '/_received') {
        const all = Object.fromEntries(stubs.map((stub) => [stub.name, stub.received]));
        res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSONbig.stringify(all));
      } else if (!stubs.some((stub) => stub.handle && stub.handle(req, body, res))) {
        res.writeHead(404).end();
      }
    });
  });
  stubs.forEach((stub) => stub.attach && stub.attach(server));
  server.listen(port, '127.0.0.1', () => console.log(`stubs listening on http://127.0.0.1:${port}`));
  return server;
}

start(Number(process.env.CYMENIA_STUBS_PORT || 8731), [backend, socketServer, crashItems, aiqua]);
