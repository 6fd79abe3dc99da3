# Writes the placeholder art and model that stand in for the real ones, which are not in this repository:
# a skin disc and an expression dot in a colour of their own each (the icons are XML shapes in
# res/drawable), and a tiny models/u2netp.onnx with U^2-Net-p's
# input (1x3x320x320) and output ([1][1][320][320]) that marks pixels unlike a white background.
# Run from the project root with Debian's python3 and python3-onnx.
import colorsys, struct, zlib, onnx
from onnx import helper, TensorProto

def png(path, size, diameter, index, saturation, value):
    colour = bytes(round(c * 255) for c in colorsys.hsv_to_rgb(index * .618034 % 1, saturation, value)) + b"\xff"
    rows = b""
    for y in range(size):
        rows += b"\0"
        for x in range(size):
            inside = (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (diameter / 2) ** 2
            rows += colour if inside else bytes(4)
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as out:
        out.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                  + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

names = [l.split()[3] for l in open("src/main/java/com/syrilix/gravitypet/R.java") if " skin_" in l]
for index, name in enumerate(names):
    png("src/main/res/drawable/%s.png" % name, 128, 128, index, .5, .95 if index % 2 else .8)
for number in range(1, 34):
    png("src/main/assets/expressions/%03d.png" % number, 64, 28, number, .8, .4)

white = [(1 - m) / d for m, d in ((0.485, 0.229), (0.456, 0.224), (0.406, 0.225))]
graph = helper.make_graph(
    [helper.make_node("Sub", ["input", "white"], ["diff"]), helper.make_node("Abs", ["diff"], ["distance"]),
     helper.make_node("ReduceSum", ["distance", "axes"], ["mask"], keepdims=1)],
    "u2netp_placeholder",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 320, 320])],
    [helper.make_tensor_value_info("mask", TensorProto.FLOAT, [1, 1, 320, 320])],
    [helper.make_tensor("white", TensorProto.FLOAT, [1, 3, 1, 1], white),
     helper.make_tensor("axes", TensorProto.INT64, [1], [1])])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 8
onnx.checker.check_model(model)
onnx.save(model, "src/main/assets/models/u2netp.onnx")
