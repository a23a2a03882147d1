// Stands in for the CymeNia SDK backend (https://f1.sdk-backend.example): GET
// /api/v1/{apikey}/config.json and /campaign.json, served from data/{apikey}/, 404 for other keys.
const fs = require('fs');
const path = require('path');

const received = [];
const route = /^\/api\/v1\/([^/]+)\/(config|campaign)\.json$/;

// The data file of an apikey, or null when the data holds none.
function dataFile(apikey, name) {
  const file = path.join(__dirname, 'data', path.basename(apikey), `${name}.json`);
  return fs.existsSync(file) ? file : null;
}

function handle(req, body, res) {
  const match = req.method === 'GET' && route.exec(req.url.split('?')[0]);
  if (!match) return false;
  const file = dataFile(decodeURIComponent(match[1]), match[2]);
  received.push({ path: req.url, status: file ? 200 : 404 });
  if (file) {
    res.writeHead(200, { 'Content-Type': 'application/json' }).end(fs.readFileSync(file));
  } else {
    res.writeHead(404).end();
  }
  return true;
}

module.exports = { name: 'backend', received, handle, dataFile };
