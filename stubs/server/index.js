// The game's Parse server, for the tests and the example: the real parse-server from npm on
// PostgreSQL (DATABASE_URI), with the game's cloud code in cloud/main.js. stubs/run.sh starts it
// in a scratch folder, where the files adapter keeps the uploaded truck files.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

ParseServer.startApp({
  appId: 'topbike',
  masterKey: 'topbike-master',
  databaseURI: process.env.DATABASE_URI,
  serverURL: 'http://localhost:1337/parse',
  mountPath: '/parse',
  port: 1337,
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter(),
  // The automatic user uploads a truck file before it is saved, and the game's classes are made
  // by their first saves.
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
  allowClientClassCreation: true,
});
