precision mediump float;
uniform sampler2D u_Texture;
uniform float u_Alpha;
varying vec2 v_TexCoordinate;
void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    color.a *= u_Alpha;
    gl_FragColor = color;
}
