export default function view(el) { el.textContent = "示例模块"; }
