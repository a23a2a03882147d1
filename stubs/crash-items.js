// Stands in for the crash-report service (https://api.rollbar.com): POST /api/1/item/ keeps each
// item it receives and answers with the uuid it gave it; a body that is not a JSON item gets 400.
const crypto = require('crypto');

const received = [];

function handle(req, body, res) {
  if (req.method !== 'POST' || req.url.split('?')[0] !== '/api/1/item/') return false;
  let item = null;
  try {
    item = JSON.parse(body);
  } catch (e) {
    // left null
  }
  if (!item || !item.data) {
    res.writeHead(400, { 'Content-Type': 'application/json' }).end(JSON.stringify({ err: 1 }));
    return true;
  }
  const uuid = crypto.randomUUID();
  received.push({ uuid, item });
  res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify({ err: 0, result: { uuid } }));
  return true;
}

module.exports = { name: 'crash', received, handle };
