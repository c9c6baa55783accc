7scene,0
7s,0
7gs,0
7num,8
7missid,0
7state,0
7is,0
