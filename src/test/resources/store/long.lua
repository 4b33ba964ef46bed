print("started")
for i = 1, 100 do sleep(100) end
print("finished")
