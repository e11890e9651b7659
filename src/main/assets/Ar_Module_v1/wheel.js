// Drag handling shared by spinningView and parallaxView: a drag of STEP_PX pixels turns the
// page's turn(position, animated) by one of POSITIONS positions, and the page is told through
// window.Android: loaded(), rotation() when a drag starts, indexChanged(n) when it ends on a new index.
var index = 0, position = 0, startX = null, lastX = 0, dragging = false;

function android(name, arg) {
    if (window.Android) {
        if (arg === undefined) window.Android[name](); else window.Android[name](arg);
    }
}
function x(e) { return e.touches ? e.touches[0].clientX : e.clientX; }
function down(e) { startX = lastX = x(e); dragging = false; e.preventDefault(); }
function move(e) {
    if (startX === null) return;
    lastX = x(e);
    if (!dragging) {
        if (Math.abs(lastX - startX) <= 5) return;
        dragging = true;
        android("rotation");
    }
    turn(position + (lastX - startX) / STEP_PX, false);
    e.preventDefault();
}
function up() {
    if (startX === null || !dragging) {
        startX = null;
        return;
    }
    position = Math.round(position + (lastX - startX) / STEP_PX);
    startX = null;
    turn(position, true);
    var n = ((position % POSITIONS) + POSITIONS) % POSITIONS;
    if (n !== index) {
        index = n;
        android("indexChanged", n);
    }
}
document.addEventListener("touchstart", down, { passive: false });
document.addEventListener("touchmove", move, { passive: false });
document.addEventListener("touchend", up);
document.addEventListener("mousedown", down);
document.addEventListener("mousemove", move);
document.addEventListener("mouseup", up);
window.addEventListener("load", function () { android("loaded"); });
