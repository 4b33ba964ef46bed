-- FreeSpace.lua: script helpers over the global F (com.melnovo.server.lua.FreeSpace)

-- print goes to the app's log
print = function(...)
    local parts = {}
    for i = 1, select('#', ...) do
        parts[#parts + 1] = tostring((select(i, ...)))
    end
    F:log(table.concat(parts, "\t"))
end

function sleep(ms)
    F:sleep(ms)
end

function toast(text, ms)
    F:toast(tostring(text), ms or 2000)
end

function getClipboard()
    F:readClipboard()
    F:sleep(300)
    return F.clipBoardText
end

-- shows a script UI and waits until it closes; true when it was confirmed
function showUi(gid)
    F:showUi(tostring(gid))
    while not F:isReady() do
        F:sleep(100)
    end
    return F:isEnter()
end

-- shows the touch mask with a message and waits for a tap; the point tapped, x and y
function touchShow(text)
    F:touchShow(tostring(text))
    while not F:isReady() do
        F:sleep(100)
    end
    return F.touchX, F.touchY
end

function getParams(key)
    return F:getParams(key)
end
