uniform mat4 u_MVPMatrix;
uniform mat4 u_STMatrix;
attribute vec4 a_Position;
attribute vec4 a_TexCoordinate;
varying vec2 v_TexCoordinate;
void main() {
    v_TexCoordinate = (u_STMatrix * a_TexCoordinate).xy;
    gl_Position = u_MVPMatrix * a_Position;
}
