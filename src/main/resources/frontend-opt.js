// The browser client of the dashboard, in plain JavaScript with no build step and no library.
// It speaks webui/shared/Protocol.scala's messages over /chat as upickle 0.4.4 writes them: a
// "$type" field with the class's full name, Long values as strings, Option as [] or [x], tuples as
// arrays.
var Frontend = (function () {
  var UIversion = "1.087";
  var P = "com.brividex.webui.shared.Protocol.";
  var charts = [
    {sortable: false, stacked: false, name: "lineChart"},
    {sortable: true, stacked: true, name: "stackedAreaChart"},
    {sortable: true, stacked: false, name: "layeredAreaChart"}
  ];
  // Common.Domains: id -> step in milliseconds
  var domainSteps = {1: 2000, 2: 1000, 3: 600000, 4: 10000};
  var oracle = 4;
  var shownBuckets = 5;

  var name = "user" + Math.floor(Math.random() * 100000);
  var socket, seqno = 0;
  var queries = {};   // id -> {query, status}
  var objects = {};   // domain id -> object id -> [id, name, color, tmsp]
  var series = {};    // "domain/metric" -> {domId, metricId, split, steps: aggStep -> bucket -> object id -> DataValue}
  var scales = {};    // "domain/metric" -> chosen aggStep
  var chosen = null;  // id of the query in the form
  var ui = {};

  function el(tag, attrs, children) {
    var e = document.createElement(tag);
    for (var k in attrs || {}) {
      if (k.indexOf("on") === 0) e.addEventListener(k.substring(2), attrs[k]);
      else if (k in e) e[k] = attrs[k];
      else e.setAttribute(k, attrs[k]);
    }
    (children || []).forEach(function (c) {
      e.appendChild(typeof c === "string" || typeof c === "number" ? document.createTextNode(String(c)) : c);
    });
    return e;
  }

  function fill(e, children) {
    while (e.firstChild) e.removeChild(e.firstChild);
    children.forEach(function (c) { e.appendChild(c); });
  }

  function time(key) { return new Date(Number(key)).toISOString().replace("T", " ").substring(0, 19); }

  function send(type, fields) {
    fields.$type = P + type;
    socket.send(JSON.stringify(fields));
  }

  function txid() { return {uniqName: name, tmsp: String(Date.now()), seqno: ++seqno}; }

  function notice(text) {
    ui.notices.insertBefore(el("li", {}, [new Date().toLocaleTimeString() + " " + text]), ui.notices.firstChild);
  }

  function setObjects(domId, list) {
    var objs = objects[domId] = objects[domId] || {};
    list.forEach(function (o) { objs[o[0]] = o; });
  }

  function seriesOf(domId, metricId, split) {
    var k = domId + "/" + metricId;
    return series[k] = series[k] || {domId: domId, metricId: metricId, split: split, steps: {}};
  }

  function put(s, aggStep, key, objId, dv) {
    var buckets = s.steps[aggStep] = s.steps[aggStep] || {};
    var bucket = buckets[Number(key)] = buckets[Number(key)] || {};
    bucket[objId] = dv;
  }

  // records of a domain that is not split: [key, [[object id, [[metric id, DataValue]]]]]
  function putRecords(domId, aggStep, records) {
    records.forEach(function (r) {
      r[1].forEach(function (o) {
        o[1].forEach(function (m) { put(seriesOf(domId, m[0], false), aggStep, r[0], o[0], m[1]); });
      });
    });
  }

  // records of one metric of a split domain: [key, [[object id, DataValue]]]
  function putSplitRecords(s, aggStep, records) {
    records.forEach(function (r) {
      r[1].forEach(function (o) { put(s, aggStep, r[0], o[0], o[1]); });
    });
  }

  function receive(msg) {
    var type = msg.$type.substring(P.length);
    switch (type) {
      case "WSConnectionConfirmation": ui.status.textContent = "Connected as " + msg.name + ", loading..."; break;
      case "WSReady": ui.status.textContent = "Connected as " + msg.name + ", ready"; break;
      case "WSVerifyVersion":
        if (msg.version !== UIversion) notice("The server runs version " + msg.version + ", this page is " + UIversion + ": reload it");
        break;
      case "WSQueries":
        queries = {};
        msg.queries.forEach(function (qs) { queries[qs[0].id] = {query: qs[0], status: qs[1]}; });
        break;
      case "WSQuery":
        queries[msg.query.id] = {query: msg.query, status: (queries[msg.query.id] || {}).status};
        if (msg.txid.uniqName === name && chosen === null) chosen = msg.query.id;
        break;
      case "WSQueryStatus":
        (queries[msg.id] = queries[msg.id] || {query: null}).status = msg.qs;
        break;
      case "WSRemoveQuery":
        delete queries[msg.id];
        delete series[oracle + "/" + msg.id];
        if (chosen === msg.id) chosen = null;
        break;
      case "WSDirect":
        setObjects(msg.domid, msg.objects);
        msg.data.forEach(function (d) { putRecords(msg.domid, Number(d[0]), d[1]); });
        break;
      case "WSDirectSplit":
        setObjects(msg.domId, msg.objects);
        var s = seriesOf(msg.domId, msg.metricId, true);
        s.steps = {};
        msg.data.forEach(function (d) { putSplitRecords(s, Number(d[0]), d[1]); });
        break;
      case "WSData":
        setObjects(msg.domid, msg.objects);
        msg.data.forEach(function (r) {
          r[1].forEach(function (o) {
            o[1].forEach(function (m) {
              put(seriesOf(msg.domid, m[0], false), domainSteps[msg.domid], r[0], o[0], {cnt: 1, sum: m[1], max: m[1], min: m[1]});
            });
          });
        });
        break;
      case "WSHistResults":
        putRecords(msg.domid, msg.scale * domainSteps[msg.domid], msg.data);
        notice("Got " + msg.data.length + " older records");
        break;
      case "WSHistResultsSplit":
        putSplitRecords(seriesOf(msg.domId, msg.metricId, true), msg.scale * domainSteps[msg.domId], msg.data);
        notice("Got " + msg.data.length + " older records of " + metricTitle(msg.domId, msg.metricId));
        break;
      case "WSUpdateColor":
        msg.objs.forEach(function (o) {
          var obj = (objects[o.domainId] || {})[o.objectId];
          if (obj) obj[2] = o.color;
        });
        if (msg.name !== name) notice(msg.name + " changed colours");
        break;
      case "WSTextMessage": notice(msg.message); break;
      case "WSKeepAlive": break;
    }
    render();
  }

  function metricTitle(domId, metricId) {
    var q = domId === oracle && queries[metricId] && queries[metricId].query;
    return q ? q.metricName + " (query " + metricId + ")" : "domain " + domId + ", metric " + metricId;
  }

  function formQuery() {
    var chart = charts.filter(function (c) { return c.name === ui.chart.value; })[0];
    return {id: chosen === null ? 0 : chosen, metricName: ui.metricName.value, queryText: ui.queryText.value,
      chartType: chart, frequency: Number(ui.frequency.value)};
  }

  function choose(id) {
    chosen = id;
    var q = id !== null && queries[id] && queries[id].query;
    ui.metricName.value = q ? q.metricName : "";
    ui.queryText.value = q ? q.queryText : "";
    ui.chart.value = q ? q.chartType.name : charts[0].name;
    ui.frequency.value = q ? q.frequency : 60;
    render();
  }

  function renderQueries() {
    var rows = Object.keys(queries).map(Number).sort(function (a, b) { return a - b; }).map(function (id) {
      var q = queries[id].query, st = queries[id].status;
      return el("tr", {className: id === chosen ? "chosen" : ""}, [
        el("td", {}, [id]),
        el("td", {}, [q ? q.metricName : ""]),
        el("td", {}, [q ? q.chartType.name : ""]),
        el("td", {}, [q ? q.frequency : ""]),
        el("td", {}, [st ? st.count : ""]),
        el("td", {}, [st ? (st.error.length ? "failed" : st.loaded ? "loaded" : "loading") : ""]),
        el("td", {className: "error"}, [st && st.error.length ? st.error[0] : ""]),
        el("td", {}, [
          el("button", {onclick: function () { choose(id); }}, ["Edit"]),
          el("button", {onclick: function () { send("WSQueryRefresh", {query: q, clear: ui.clear.checked}); }}, ["Refresh"]),
          el("button", {onclick: function () { send("WSRemoveQuery", {txid: txid(), id: id}); }}, ["Remove"])
        ])
      ]);
    });
    fill(ui.queries, [el("table", {}, [el("tr", {}, ["Id", "Metric", "Chart", "Frequency", "Rows", "Status", "Error", ""].map(function (h) {
      return el("th", {}, [h]);
    }))].concat(rows))]);
  }

  function renderSeries(k) {
    var s = series[k];
    var steps = Object.keys(s.steps).map(Number).sort(function (a, b) { return a - b; });
    if (!steps.length) return el("div", {}, [el("h3", {}, [metricTitle(s.domId, s.metricId)]), "No data"]);
    var aggStep = scales[k] && s.steps[scales[k]] ? scales[k] : steps[0];
    var buckets = s.steps[aggStep];
    var keys = Object.keys(buckets).map(Number).sort(function (a, b) { return a - b; });
    var latest = keys.slice(-shownBuckets);
    var objs = objects[s.domId] || {};
    var ids = {};
    latest.forEach(function (key) { Object.keys(buckets[key]).forEach(function (id) { ids[id] = true; }); });
    var rows = Object.keys(ids).map(Number).sort(function (a, b) { return a - b; }).map(function (id) {
      var obj = objs[id] || [id, "object " + id, "#000000", "0"];
      return el("tr", {}, [
        el("td", {}, [el("input", {type: "color", value: obj[2], title: "Colour of " + obj[1], onchange: function (e) {
          send("WSUpdateColor", {name: name, objs: [{domainId: s.domId, optMetricId: s.split ? [s.metricId] : [], objectId: id, color: e.target.value}]});
        }})]),
        el("td", {style: "color:" + obj[2]}, [obj[1]])
      ].concat(latest.map(function (key) {
        var dv = buckets[key][id];
        return el("td", {className: "value"}, [dv ? String(Math.round(dv.sum * 1000) / 1000) : ""]);
      })));
    });
    var select = el("select", {onchange: function (e) { scales[k] = Number(e.target.value); render(); }},
      steps.map(function (st) { return el("option", {value: st, selected: st === aggStep}, [st / 1000 + " s"]); }));
    var older = el("button", {onclick: function () {
      var scale = aggStep / domainSteps[s.domId];
      var to = keys.length ? keys[0] - 1 : Date.now();
      var interval = [String(to - 3000 * aggStep), String(to)];
      if (s.split) send("WSHistRequestSplit", {domId: s.domId, metricId: s.metricId, id: 0, scale: scale, intervals: [interval]});
      else send("WSHistRequest", {domid: s.domId, id: s.metricId, scale: scale, intervals: [interval]});
    }}, ["Older data"]);
    return el("div", {className: "series"}, [
      el("h3", {}, [metricTitle(s.domId, s.metricId)]),
      el("p", {}, ["Scale ", select, " " + keys.length + " buckets" + (keys.length ? " from " + time(keys[0]) + " to " + time(keys[keys.length - 1]) : "") + " ", older]),
      el("table", {}, [el("tr", {}, [el("th", {}, ["Colour"]), el("th", {}, ["Object"])].concat(latest.map(function (key) {
        return el("th", {}, [time(key)]);
      })))].concat(rows))
    ]);
  }

  function render() {
    renderQueries();
    ui.formTitle.textContent = chosen === null ? "New query" : "Query " + chosen;
    fill(ui.series, Object.keys(series).sort().map(renderSeries));
  }

  function start(main) {
    ui.status = el("p", {className: "status"}, ["Connecting..."]);
    ui.queries = el("div");
    ui.formTitle = el("h3");
    ui.metricName = el("input", {size: 30});
    ui.queryText = el("textarea", {rows: 4, cols: 70});
    ui.chart = el("select", {}, charts.map(function (c) { return el("option", {value: c.name}, [c.name]); }));
    ui.frequency = el("input", {type: "number", value: 60, min: 1});
    ui.clear = el("input", {type: "checkbox"});
    ui.series = el("div");
    ui.notices = el("ul", {className: "notices"});
    fill(main, [
      el("h2", {}, ["Dashboard"]), ui.status,
      el("h3", {}, ["Queries"]), ui.queries,
      ui.formTitle,
      el("p", {}, ["Metric name ", ui.metricName]),
      el("p", {}, [ui.queryText]),
      el("p", {}, ["Chart ", ui.chart, " Frequency ", ui.frequency, " ", el("label", {}, [ui.clear, "clear data on save or refresh"])]),
      el("p", {}, [
        el("button", {onclick: function () { send("WSQuery", {txid: txid(), query: formQuery(), clear: ui.clear.checked}); }}, ["Save and run"]),
        el("button", {onclick: function () { choose(null); }}, ["New"])
      ]),
      ui.series,
      el("h3", {}, ["Notices"]), ui.notices
    ]);
    choose(null);
    var open = {name: name, hist: []};
    socket = new WebSocket((location.protocol === "https:" ? "wss://" : "ws://") + location.host + "/chat?req=" + encodeURIComponent(JSON.stringify(open)));
    socket.onmessage = function (e) { receive(JSON.parse(e.data)); };
    socket.onclose = function () { ui.status.textContent = "Disconnected: reload the page"; };
    setInterval(function () { if (socket.readyState === 1) send("WSKeepAlive", {tmsp: String(Date.now())}); }, 20000);
  }

  return {start: start};
})();
