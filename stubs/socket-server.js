// Stands in for the CymeNia visitor server (Socket.IO at https://visitor-fleet.example/{apikey}),
// on the socket.io package, one namespace per apikey. It answers "init" with the visitor's ids and
// then pushes "ReceiveCampaign" for the apikey's first campaign in data/; it keeps every event and
// acknowledges those that ask with what they carried.
const crypto = require('crypto');
const fs = require('fs');
const { Server } = require('socket.io');
const backend = require('./cymenia-backend');

const received = [];

// The attributes of the apikey's first configured campaign, as the SDK caches them.
function campaignFor(apikey, sid) {
  const file = backend.dataFile(apikey, 'config');
  const config = file && Object.values(JSON.parse(fs.readFileSync(file)).configs)[0];
  if (!config) return null;
  return {
    elementId: config.elementId, campaignId: config.campaignId, couponCode: null, isControl: false,
    receivedSid: sid, policyId: null, cronTime: Date.now(), configurationType: null,
    scoreThreshold: null, phase: null, incentiveType: null, incentiveId: null, segmentId: null,
    isInformationCampaign: false, campaignArmId: null, campaignArmMeta: null, modelName: null,
    triggers: [],
  };
}

function attach(httpServer) {
  // allowEIO3: the SDK's Java client 1.0.x speaks the Socket.IO 2 protocol.
  const io = new Server(httpServer, { allowEIO3: true });
  io.of(/^\/.+$/).on('connection', (socket) => {
    const apikey = socket.nsp.name.slice(1);
    const counts = {};
    socket.onAny((event, ...args) => {
      const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
      const data = args.length ? args[0] : null;
      received.push({ apikey, event, data });
      counts[event] = (counts[event] || 0) + 1;
      if (event === 'init') {
        const sent = data || {};
        const reply = {
          uuid: sent.uuid || crypto.randomUUID(),
          usid: sent.usid || crypto.randomUUID(),
          sid: sent.sid || crypto.randomUUID(),
        };
        if (!ack) return;
        ack(reply);
        const campaign = campaignFor(apikey, reply.sid);
        if (campaign) socket.emit('ReceiveCampaign', campaign);
      } else if (ack) {
        ack({ event, count: counts[event], received: data });
      }
    });
  });
}

module.exports = { name: 'socket', received, attach };
