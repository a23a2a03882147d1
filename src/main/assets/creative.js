// setUpCreative for the expandable badge creative pages (layout_*.html).
// content: the campaign's creative JSON in base64, {"layout": {size, header, body, footer, actionList}, "payload"}.
function setUpCreative(base64, isPreview, platform) {
  var bytes = Uint8Array.from(atob(base64), function (c) { return c.charCodeAt(0); });
  var layout = JSON.parse(new TextDecoder().decode(bytes)).layout || {};
  var root = document.getElementById('creative');
  ['header', 'body', 'footer'].forEach(function (name) {
    var media = layout[name] && layout[name].media;
    if (media && /^image$/i.test(media.type)) {
      var img = document.createElement('img');
      img.src = media.url;
      root.appendChild(img);
    }
  });
  var items = (layout.actionList && layout.actionList.items) || [];
  items.forEach(function (item, i) {
    var button = document.createElement('button');
    button.className = 'action';
    button.textContent = item.label;
    button.onclick = function () { Android.onActionButtonClicked(i); };
    root.appendChild(button);
  });
  Android.onPageLoaded();
}
