/* Media stream bridge: the page calls mnstream.*, MediaStream takes mnstream://<command>?<query> and answers with mnstream._on* */
(function () {
    var mnstream = window.mnstream = {};

    function call(command, params) {
        var query = [];
        for (var k in params || {}) query.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k]));
        window.location = "mnstream://" + command + (query.length ? "?" + query.join("&") : "");
    }
    function fire(name) { if (typeof mnstream[name] === "function") mnstream[name](); }

    mnstream.open = function (url, connectTimeout, idleTimeout) { call("open", { url: url, ct: connectTimeout, it: idleTimeout }); };
    mnstream.reconnect = function (url, connectTimeout, idleTimeout) {
        var params = { ct: connectTimeout, it: idleTimeout };
        if (url) params.url = url;
        call("reconnect", params);
    };
    mnstream.close = function () { call("close"); };
    mnstream.position = function (x, y, w, h, pageOrientation, videoOrientation) {
        call("position", { x: x, y: y, w: w, h: h, uo: pageOrientation || 0, vo: videoOrientation || 0 });
    };
    mnstream.mute = function () { call("mute"); };
    mnstream.unmute = function () { call("unmute"); };

    mnstream._onopen = function () { fire("onopen"); };
    mnstream._onfailed = function () { fire("onfailed"); };
    mnstream._onidletimeout = function () { fire("onidletimeout"); };
    mnstream._onerror = function () { fire("onerror"); };
    mnstream._onclose = function () { fire("onclose"); };
})();
