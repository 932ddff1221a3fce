// The offline page's search (Search in src/main/assets/app.js) over a small day file in the data server's layout.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

const page = {};
vm.runInNewContext(fs.readFileSync(__dirname + "/../../main/assets/app.js", "utf8"), page);

function stop(Station, Order, ARRTime, DEPTime) {
    return { Station, Order, ARRTime, DEPTime };
}

test("lists the trains that stop at both stations in that order, by departure", () => {
    const day = { TrainInfos: [
        { Train: "111", CarClass: "自強", TimeInfos: [stop("1000", "9", "08:00", "08:01"), stop("1210", "10", "09:05", "09:06")] },
        { Train: "114", CarClass: "自強", TimeInfos: [stop("1210", "1", "10:05", "10:06"), stop("1000", "2", "11:10", "11:10")] },
        { Train: "1131", CarClass: "區間", TimeInfos: [stop("1000", "1", "07:10", "07:10"), stop("1080", "2", "07:50", "07:51")] },
        { Train: "1133", CarClass: "區間", TimeInfos: [stop("1000", "1", "07:30", "07:30"), stop("1210", "3", "08:40", "08:40")] },
    ] };
    assert.deepStrictEqual(JSON.parse(JSON.stringify(page.Search(day, "1000", "1210"))),
        [["1133", "區間", "07:30", "08:40"], ["111", "自強", "08:01", "09:05"]]);
});
