// 兩個頁面共用：呼叫 APP.Exec 與車站清單（head.js 的 TRStation）
var FilesURL = "file:///data/data/com.galretec.tool.trainquery/files/";

function $(id) {
    return document.getElementById(id);
}

// CallBack 收到執行結果的 JSON 字串
function Call(Func, Data, CallBack) {
    Data.Func = Func;
    Data.CallBack = CallBack || "ShowErr";
    APP.Exec(JSON.stringify(Data));
}

function ShowErr(JRet) {
    $("msg").textContent = JSON.parse(JRet).ErrMsg || "";
}

function Stations(UseCode) {
    var List = typeof TRStation == "undefined" ? [] : TRStation, Html = "";
    for (var i = 0; i < List.length; i++)
        Html += "<option value='" + (UseCode ? List[i].Code : List[i].Name) + "'>" + List[i].Name + "</option>";
    $("from").innerHTML = $("to").innerHTML = Html;
}

// 離線查詢：依序停靠兩站的車次（車次、車種、開車、到達），依開車時間排序
function Search(Data, From, To) {
    var Rows = [];
    Data.TrainInfos.forEach(function (Train) {
        var F, T;
        Train.TimeInfos.forEach(function (Stop) {
            if (Stop.Station == From) F = Stop;
            if (Stop.Station == To) T = Stop;
        });
        if (F && T && Number(F.Order) < Number(T.Order))
            Rows.push([Train.Train, Train.CarClass, F.DEPTime, T.ARRTime]);
    });
    return Rows.sort(function (a, b) { return a[2] < b[2] ? -1 : 1; });
}
