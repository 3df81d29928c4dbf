'use strict';
// The page's side of the LanmelinAndroid bridge: one section per route and one control per call.
const bridge = window.LanmelinAndroid;
const $ = (id) => document.getElementById(id);
const pending = new Map();
const CARDS = ['The Fool', 'The Magician', 'The High Priestess', 'The Empress', 'The Star', 'The Moon', 'The Sun'];
let sequence = 0;

function show(section) {
  const target = $(section);
  if (!target || target.parentElement.tagName !== 'MAIN') return false;
  for (const part of document.querySelectorAll('main > section')) part.hidden = part !== target;
  return true;
}

function status(text) {
  $('status').textContent = text;
}

// apiRequest(id, path, method, payload, idempotency key); the answer comes back as a "response" event.
function request(path, method, payload) {
  const id = 'r' + (++sequence);
  return new Promise((resolve) => {
    pending.set(id, resolve);
    bridge.apiRequest(id, path, method, payload ? JSON.stringify(payload) : '', method === 'POST' ? crypto.randomUUID() : '');
  });
}

function showLanguages(state) {
  const select = $('language');
  select.replaceChildren(...['auto'].concat(state.available).map((code) => new Option(code, code)));
  select.value = state.selection;
  document.documentElement.lang = state.selected;
}

window.lanmelinAppLink = (section) => show(section);
window.lanmelinBack = () => {
  if (!$('today').hidden) return false;
  return show('today');
};
window.lanmelinStoreEvent = (event) => {
  if (event.event === 'response') {
    const done = pending.get(event.id);
    pending.delete(event.id);
    if (done) done(event);
  } else if (event.event === 'catalog') {
    $('offers').replaceChildren(...event.offers.map((offer) => {
      const item = document.createElement('li');
      item.textContent = offer.id + ': ' + offer.price;
      return item;
    }));
  } else if (event.event === 'status') {
    status(event.code);
  } else if (event.event === 'purchase-update') {
    status('Purchases: ' + JSON.stringify(event.data.purchases));
  }
};
window.lanmelinReminderChanged = (enabled) => {
  $('reminder').checked = enabled;
};
window.lanmelinAppLocaleChanged = (state) => showLanguages(state);
window.lanmelinAppResume = () => {
  $('reminder').checked = bridge.reminderEnabled();
};

for (const button of document.querySelectorAll('nav button')) {
  button.addEventListener('click', () => show(button.dataset.section));
}
$('reveal').addEventListener('click', () => {
  bridge.reveal(true, true);
  $('card').textContent = CARDS[Math.floor(Math.random() * CARDS.length)];
});
$('reading').addEventListener('click', async () => {
  const reply = await request('/readings', 'POST', { question: $('question').value });
  $('reading-result').textContent = reply.status < 300 ? 'Reading ' + reply.data.id : reply.data.code;
});
$('catalog').addEventListener('click', () => bridge.billingCatalog());
$('buy').addEventListener('click', async () => {
  const reply = await request('/monetization/purchase-attempts', 'POST', { product: 'lanmelin_tarot_single' });
  if (reply.status >= 300) return status(reply.data.code);
  bridge.billingBuy('tarot', reply.data.account, reply.data.attempt_id);
});
$('save-dream').addEventListener('click', () => {
  status(bridge.localWrite('dream', JSON.stringify($('dream').value)) ? 'Kept' : 'Not kept');
});
$('markets').addEventListener('click', () => bridge.billingCatalogFor('US,GB,DE,ES'));
$('restore').addEventListener('click', () => bridge.billingRestore());
$('manage').addEventListener('click', () => bridge.billingManage());
$('language').addEventListener('change', (event) => bridge.setAppLocale(event.target.value, event.target.value));
$('offer-english').addEventListener('click', () => bridge.setAppLocales(JSON.stringify(['en'])));
$('adult').addEventListener('change', (event) => {
  bridge.sessionContext(event.target.checked, bridge.preferredLanguage(), Intl.DateTimeFormat().resolvedOptions().timeZone);
});
$('reminder').addEventListener('change', (event) => bridge.setReminder(event.target.checked, '09:00'));
$('update').addEventListener('click', async () => {
  try {
    const config = await (await fetch('https://service-host.example/api/v1/config')).json();
    bridge.checkUpdate(config.android_version, config.android_note || '', config.android_required === true);
  } catch (failure) {
    status('No update information');
  }
});
$('clear').addEventListener('click', () => {
  if (bridge.localClear()) status('Cleared');
});

showLanguages(JSON.parse(bridge.appLocale()));
$('dream').value = JSON.parse(bridge.localRead('dream') || '""');
$('reminder').checked = bridge.reminderEnabled();
bridge.interfaceReady();
show(bridge.takeLaunchSection() || 'today');
