// The page script of the fixed-format reader, put into every page before </head> by
// FixedFormatReaderActivity.getJSCssResources(). It talks to the app through ReaderJsInterface.
// A selection is located by "segments": [{start, end}] character offsets into the page's text.
function readerTextNodes() {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    return nodes;
}
function readerOffset(container, offset) {
    var nodes = readerTextNodes(), total = 0;
    for (var i = 0; i < nodes.length; i++) {
        if (nodes[i] === container) return total + offset;
        total += nodes[i].nodeValue.length;
    }
    return total;
}
function readerSelection() {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount === 0 || sel.isCollapsed) return null;
    var range = sel.getRangeAt(0);
    var start = readerOffset(range.startContainer, range.startOffset);
    var end = readerOffset(range.endContainer, range.endOffset);
    return { text: sel.toString(), segments: JSON.stringify([{ start: start, end: end }]) };
}
function addHighlight() {
    var s = readerSelection();
    if (s) ReaderJsInterface.userSelectionResponse(s.text, s.segments);
}
function addNote() {
    var s = readerSelection();
    if (s) ReaderJsInterface.userSelectionResponseOfNotes(s.text, s.segments);
}
function restoreHighlight(color, id, segments, isNote) {
    removeHighlight(id, color);
    var list = JSON.parse(segments);
    for (var k = 0; k < list.length; k++) {
        var nodes = readerTextNodes(), total = 0;
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i], len = node.nodeValue.length;
            var from = Math.max(list[k].start - total, 0), to = Math.min(list[k].end - total, len);
            total += len;
            if (from >= to) continue;
            var part = node;
            if (from > 0) part = part.splitText(from);
            if (to - from < part.nodeValue.length) part.splitText(to - from);
            var span = document.createElement('span');
            span.className = 'reader-highlight' + (isNote ? ' reader-note' : '');
            span.setAttribute('data-id', id);
            span.style.backgroundColor = '#' + color;
            if (isNote) span.onclick = function () { ReaderJsInterface.viewNote(this.getAttribute('data-id')); };
            part.parentNode.replaceChild(span, part);
            span.appendChild(part);
        }
    }
    window.getSelection().removeAllRanges();
}
function removeHighlight(id, color) {
    var spans = document.querySelectorAll('span.reader-highlight[data-id="' + id + '"]');
    for (var i = 0; i < spans.length; i++) {
        var span = spans[i], parent = span.parentNode;
        while (span.firstChild) parent.insertBefore(span.firstChild, span);
        parent.removeChild(span);
        parent.normalize();
    }
}
function preProcessContent() {
    var width = document.body.scrollWidth || 1;
    ReaderJsInterface.setScale(String(window.innerWidth / width));
}
