/* MRAID bridge: MRAIDView sets state through the mraid._* calls and takes commands as mraid://<command>?<query> */
(function () {
    var mraid = window.mraid = {};
    var listeners = {};
    var state = "loading", placementType = "inline", viewable = false, features = {};
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
    var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 }, defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 }, screenSize = { width: 0, height: 0 };

    function copy(o) { var r = {}; for (var k in o) r[k] = o[k]; return r; }
    function merge(to, from) { for (var k in from) if (k in to) to[k] = from[k]; }

    mraid._call = function (command, params) {
        var query = [];
        for (var k in params || {}) query.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k]));
        window.location = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
    };
    mraid._fireEvent = function (event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) list[i].apply(window, args);
    };
    mraid._setState = function (s) { state = s; };
    mraid._setPlacementType = function (p) { placementType = p; };
    mraid._setIsViewable = function (v) { viewable = v; };
    mraid._addFeature = function (f) { features[f] = true; };
    mraid._setExpandSize = function (w, h) { expandProperties.width = w; expandProperties.height = h; };
    mraid._setExpandPropertyUseCustomClose = function (b) { expandProperties.useCustomClose = b; };
    mraid._setOrientationPropertyAllowOrientationChange = function (b) { orientationProperties.allowOrientationChange = b; };
    mraid._setOrientationPropertyForceOrientation = function (o) { orientationProperties.forceOrientation = o; };
    mraid._setResizePropertyCustomClosePosition = function (p) { resizeProperties.customClosePosition = p; };
    mraid._setResizePropertyAllowOffscreen = function (b) { resizeProperties.allowOffscreen = b; };
    mraid._setResizePosition = function (x, y, w, h) { merge(resizeProperties, { offsetX: x, offsetY: y, width: w, height: h }); };
    mraid._setCurrentPosition = function (x, y, w, h) { currentPosition = { x: x, y: y, width: w, height: h }; };
    mraid._setDefaultPosition = function (x, y, w, h) { defaultPosition = { x: x, y: y, width: w, height: h }; };
    mraid._setMaxSize = function (w, h) { maxSize = { width: w, height: h }; };
    mraid._setScreenSize = function (w, h) { screenSize = { width: w, height: h }; };

    mraid.getVersion = function () { return "2.0"; };
    mraid.addEventListener = function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); };
    mraid.removeEventListener = function (event, listener) {
        var list = listeners[event] || [];
        listeners[event] = listener ? list.filter(function (l) { return l !== listener; }) : [];
    };
    mraid.getState = function () { return state; };
    mraid.getPlacementType = function () { return placementType; };
    mraid.isViewable = function () { return viewable; };
    mraid.supports = function (feature) { return !!features[feature]; };
    mraid.getCurrentPosition = function () { return copy(currentPosition); };
    mraid.getDefaultPosition = function () { return copy(defaultPosition); };
    mraid.getMaxSize = function () { return copy(maxSize); };
    mraid.getScreenSize = function () { return copy(screenSize); };
    mraid.getExpandProperties = function () { return copy(expandProperties); };
    mraid.setExpandProperties = function (p) {
        merge(expandProperties, p);
        mraid._call("expandProperties", { width: expandProperties.width, height: expandProperties.height, useCustomClose: expandProperties.useCustomClose });
    };
    mraid.useCustomClose = function (b) { mraid.setExpandProperties({ useCustomClose: b }); };
    mraid.getOrientationProperties = function () { return copy(orientationProperties); };
    mraid.setOrientationProperties = function (p) { merge(orientationProperties, p); mraid._call("orientationProperties", orientationProperties); };
    mraid.getResizeProperties = function () { return copy(resizeProperties); };
    mraid.setResizeProperties = function (p) {
        merge(resizeProperties, p);
        var r = resizeProperties;
        /* MRAIDView reads allowOffscreen from the useCustomClose parameter */
        mraid._call("resizeProperties", { width: r.width, height: r.height, offsetX: r.offsetX, offsetY: r.offsetY,
            customClosePosition: r.customClosePosition, useCustomClose: r.allowOffscreen });
    };
    mraid.expand = function (url) { mraid._call("expand", { url: url || "" }); };
    mraid.resize = function () { mraid._call("resize"); };
    mraid.close = function () { mraid._call("close"); };
    mraid.open = function (url) { mraid._call("open", { url: url }); };
    mraid.log = function (message) { mraid._call("log", { message: message }); };
})();
