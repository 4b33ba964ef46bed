strutil = {}
function strutil.trim(s) return (s:gsub("^%s+", ""):gsub("%s+$", "")) end
