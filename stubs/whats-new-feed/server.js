// Stand-in for the What's New feed host, which cannot be had: a small HTTP server on loopback
// that answers GET <any path>?language=…&stage=… with {"success":1,"results":[…]}, the items of
// that language and stage from a data file (read on every request, so it can be edited while the
// server runs). Each item has id, title, description, date (epoch ms), thumbnail and url, plus
// the language and stage it belongs to.
// Usage: node server.js [port (8099)] [data file (items.json beside this file)]
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8099);
const dataFile = process.argv[3] || path.join(__dirname, 'items.json');

http.createServer((request, response) => {
  const query = new URL(request.url, 'http://127.0.0.1').searchParams;
  let body;
  try {
    const items = JSON.parse(fs.readFileSync(dataFile, 'utf8'))
      .filter((item) => item.language === query.get('language') && item.stage === query.get('stage'))
      .map(({ id, title, description, date, thumbnail, url }) => ({ id, title, description, date, thumbnail, url }));
    body = { success: 1, results: items };
  } catch (error) {
    body = { success: 0, error: String(error) };
  }
  response.writeHead(200, { 'Content-Type': 'application/json' });
  response.end(JSON.stringify(body));
}).listen(port, '127.0.0.1', () => console.log(`What's New feed on http://127.0.0.1:${port}/ from ${dataFile}`));
