print("fishing started")
sleep(1000)
print("fishing done")
