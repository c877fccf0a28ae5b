// The game's cloud code. beatPercent stores a level score and replies, as text, with the fraction
// of the stored scores of that level and device type that are lower, counted after storing.
Parse.Cloud.define('beatPercent', async request => {
  const { level, devicetype, score } = request.params;
  await new Parse.Object('LevelScore').save({ level, devicetype, score }, { useMasterKey: true });
  const scores = () => new Parse.Query('LevelScore').equalTo('level', level).equalTo('devicetype', devicetype);
  const lower = await scores().lessThan('score', score).count({ useMasterKey: true });
  const all = await scores().count({ useMasterKey: true });
  return String(lower / all);
});
