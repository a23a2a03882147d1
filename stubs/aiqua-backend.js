// Stands in for the AiQua backend: the remote config (https://config.example/mobile), the user
// server (https://users.example/v1/user), the event upload (https://events.example/v1/batch) and
// the campaign images. Each app id's data lives in data/aiqua/{appId}/ (config.json, user.json),
// images in data/aiqua/images/; "{base}" in the data becomes this server's address. Unknown app ids
// get 404. received lists every request by route: {config, user, upload, images, ...}.
const fs = require('fs');
const path = require('path');
// Client ids are 64-bit: parsed as BigInt and written back whole.
const JSONbig = require('json-bigint')({ useNativeBigInt: true });

const dataDir = path.join(__dirname, 'data', 'aiqua');
const received = {};

// The app id's data file with "{base}" replaced, or null when the data holds none.
function appData(appId, name, base) {
  const file = path.join(dataDir, path.basename(String(appId || '_')), name);
  return fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8').split('{base}').join(base)) : null;
}

// Each route: a method, a path, and reply(request) giving [status, JSON body or Buffer].
const routes = {
  // GET /mobile?appId=: the app's remote config.
  config: ['GET', /^\/mobile$/, ({ query, base }) => {
    const config = appData(query.get('appId'), 'config.json', base);
    return config ? [200, config] : [404, { error: 'unknown appId' }];
  }],
  // POST /v1/user {appId, clientId, device}: the app's user data, with the user's details.
  user: ['POST', /^\/v1\/user$/, ({ body, base }) => {
    if (!body || !body.clientId) return [400, { error: 'clientId missing' }];
    const data = appData(body.appId, 'user.json', base);
    if (!data) return [404, { error: 'unknown appId' }];
    return [200, { ...data, user: { ...data.user, appId: body.appId, clientId: body.clientId, device: body.device } }];
  }],
  // POST /v1/batch {appId, sessionId, events, properties, user}: kept, as received lists it.
  upload: ['POST', /^\/v1\/batch$/, ({ body }) =>
    body && Array.isArray(body.events) ? [200, { accepted: body.events.length }] : [400, { error: 'not a batch' }]],
  // GET /aiqua/images/{name}: a file of data/aiqua/images/.
  images: ['GET', /^\/aiqua\/images\/([^/]+)$/, ({ match }) => {
    const file = path.join(dataDir, 'images', path.basename(decodeURIComponent(match[1])));
    return fs.existsSync(file) ? [200, fs.readFileSync(file)] : [404, { error: 'no such image' }];
  }],
  // POST /aiqua/recommendation {appId, clientId, scenarioId, productId, params} (remote config value
  // three): products of the app's recommendations.json, other than the one sent, sharing the sent
  // product's fields that the scenario's "match" names and equal to the params' product fields, at
  // most params.limit. None: expType "no_rec". An unknown scenario has no model: items only, empty.
  recommendation: ['POST', /^\/aiqua\/recommendation$/, ({ body, base }) => {
    if (!body || !body.clientId || !body.scenarioId) return [400, { error: 'clientId or scenarioId missing' }];
    const data = appData(body.appId, 'recommendations.json', base);
    if (!data) return [404, { error: 'unknown appId' }];
    const scenario = data.scenarios[body.scenarioId];
    if (!scenario) return [200, { scenarioId: body.scenarioId, items: [] }];
    const params = body.params || {};
    const product = data.products.find((p) => p.id === body.productId);
    const items = data.products.filter((p) => p.id !== body.productId
      && scenario.match.every((field) => product && p[field] === product[field])
      && Object.keys(params).every((key) => !(key in p) || p[key] === params[key]))
      .slice(0, params.limit || undefined);
    const recId = `${body.scenarioId}-${body.clientId}-${(received.recommendation || []).length + 1}`;
    return [200, { scenarioId: body.scenarioId, modelId: scenario.modelId, recId, items,
      ...(items.length ? {} : { expType: 'no_rec' }) }];
  }],
};

function handle(req, body, res) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  for (const [name, [method, pattern, reply]] of Object.entries(routes)) {
    const match = req.method === method && pattern.exec(url.pathname);
    if (!match) continue;
    let json = null;
    try {
      json = body ? JSONbig.parse(body) : null;
    } catch (e) {
      // left null
    }
    const [status, out] = reply({ match, query: url.searchParams, body: json, base: url.origin });
    (received[name] = received[name] || []).push({ path: req.url, body: json, status });
    const type = Buffer.isBuffer(out) ? 'application/octet-stream' : 'application/json';
    res.writeHead(status, { 'Content-Type': type }).end(Buffer.isBuffer(out) ? out : JSONbig.stringify(out));
    return true;
  }
  return false;
}

module.exports = { name: 'aiqua', received, handle };
