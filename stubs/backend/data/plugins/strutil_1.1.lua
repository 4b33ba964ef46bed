strutil = {}
function strutil.trim(s) return (s:gsub("^%s+", ""):gsub("%s+$", "")) end
function strutil.split(s, sep)
  local out = {}
  for part in string.gmatch(s, "([^" .. sep .. "]+)") do out[#out + 1] = part end
  return out
end
