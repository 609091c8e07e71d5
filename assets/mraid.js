/*
 * The ad SDK's script for ad pages (com.ralnoro.ia.android.sdk.AbstractAd puts it in each one).
 * window.mraidBridge is what the SDK calls; window.mraid is what an ad calls. An ad's call goes
 * to the SDK as a mraid://<command>/<parameter>/... address, one at a time: the next is sent
 * once the SDK answers with sdkExecutionDone().
 */
(function () {
    var state = 'loading';
    var viewable = false;
    var placementType = 'inline';
    var tracing = false;
    var expandProperties = {width: 0, height: 0, useCustomClose: false};
    var listeners = {};
    var commands = [];
    var waiting = false;

    function sendNext() {
        if (!waiting && commands.length > 0) {
            waiting = true;
            window.location = commands.shift();
        }
    }

    // The SDK decodes each parameter twice: as a path segment, then with Uri.decode.
    function command(name, parameters) {
        var address = 'mraid://' + name;
        for (var i = 0; i < parameters.length; i++) {
            address += '/' + encodeURIComponent(encodeURIComponent(String(parameters[i])));
        }
        commands.push(address);
        sendNext();
    }

    function trace(message) {
        if (tracing) {
            command('trace', [message]);
        }
    }

    function fire(event, parameters) {
        trace('Event: ' + event);
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, parameters);
        }
    }

    window.mraidBridge = {
        sdkReady: function (width, height, isInterstitial, isViewable, withTracing) {
            expandProperties.width = width;
            expandProperties.height = height;
            placementType = isInterstitial ? 'interstitial' : 'inline';
            viewable = isViewable;
            tracing = withTracing;
            state = 'default';
            fire('ready', []);
        },
        sdkExecutionDone: function () {
            waiting = false;
            sendNext();
        },
        setTracing: function (on) {
            tracing = on;
        },
        setIsViewable: function (isViewable) {
            viewable = isViewable;
            fire('viewableChange', [viewable]);
        },
        // The SDK names the expanded state 'expand'.
        setState: function (newState) {
            state = (newState === 'expand') ? 'expanded' : newState;
            fire('stateChange', [state]);
        }
    };

    window.mraid = {
        getState: function () {
            return state;
        },
        isViewable: function () {
            return viewable;
        },
        getPlacementType: function () {
            return placementType;
        },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        getExpandProperties: function () {
            return {width: expandProperties.width, height: expandProperties.height,
                    useCustomClose: expandProperties.useCustomClose};
        },
        setExpandProperties: function (properties) {
            for (var key in expandProperties) {
                if (properties[key] !== undefined) {
                    expandProperties[key] = properties[key];
                }
            }
        },
        // Without an address the ad itself grows; the SDK reads a first part of one character
        // as no address.
        expand: function (url) {
            command('expand', [url || '-', expandProperties.width, expandProperties.height,
                               expandProperties.useCustomClose === true]);
        },
        open: function (url) {
            command('open', [url || '']);
        },
        close: function () {
            command('close', []);
        },
        useCustomClose: function (flag) {
            expandProperties.useCustomClose = (flag === true);
            command('useCustomClose', [flag === true]);
        }
    };
})();
