// Reader page script: asks the servlet for the document's info, then shows every page as an image.
window.addEventListener('load', function () {
  var base = window.Servlet.server + window.Servlet.name;
  var file = encodeURIComponent(param.file || '');
  var box = document.getElementById('pages');
  var xhr = new XMLHttpRequest();
  xhr.open('GET', base + 'info?file=' + file);
  xhr.onload = function () {
    if (xhr.status !== 200) {
      box.textContent = xhr.responseText;
      return;
    }
    var info = JSON.parse(xhr.responseText);
    if (info.Title) {
      document.title = info.Title;
    }
    for (var i = 0; i < info.count; i++) {
      var img = document.createElement('img');
      img.src = base + 'image?file=' + file + '&page=' + i + '&width=800';
      img.alt = 'page ' + (i + 1);
      img.style.cssText = 'display:block;margin:8px auto;box-shadow:0 0 4px #888';
      box.appendChild(img);
    }
  };
  xhr.send();
});
