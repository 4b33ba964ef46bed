for i = 1, 3 do
  print("auto click " .. i)
  sleep(1000)
end
