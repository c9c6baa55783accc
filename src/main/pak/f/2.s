H荒芜大地
8s,2
3/f.map,/f.png
03,10
d5,8
d10,2
d13,1
I
