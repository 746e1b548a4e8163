precision mediump float;
uniform sampler2D u_Texture;
uniform float u_Transparency;
varying vec2 v_TexCoordinate;
void main() {
    // The texture is premultiplied, so all four channels fade together.
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate) * u_Transparency;
}
